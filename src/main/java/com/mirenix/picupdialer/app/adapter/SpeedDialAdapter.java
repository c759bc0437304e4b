/*
 * Fills the speed dial grid from a list of ContactNumber entries and sends taps to a CallMaker.
 * Negative ids -1604 to -1607 mark the special cells. Real contacts are called on tap and their
 * details open on long press. updateList swaps in a new list and redraws the grid.
 */
package com.mirenix.picupdialer.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.interfaces.CallMaker;
import com.mirenix.picupdialer.app.model.ContactNumber;
import com.mirenix.picupdialer.app.util.SkinsHandler;

import java.util.List;

/**
 * Speed dial cells: a contact's photo and name, or one of the special buttons (-1604 search,
 * -1605 recents, -1606 dialpad) or an empty cell (-1607). A tap calls the contact or opens the
 * button's page; a long press opens the contact's details.
 */
public class SpeedDialAdapter extends BaseAdapter {

    // OpenPage codes, as the call screens use them
    private static final int OPEN_RECENTS = 0;
    private static final int OPEN_DIALER = 1;
    private static final int OPEN_SEARCH = 2;

    private Activity mActivity;
    private CallMaker mCallMaker;
    private List<ContactNumber> mContacts;
    private SkinsHandler mSkinsHandler;

    /**
     * contactsType is accepted but not stored.
     */
    public SpeedDialAdapter(Activity activity, CallMaker callMaker, List<ContactNumber> contacts, SkinsHandler skinsHandler, int contactsType) {
        mActivity = activity;
        mCallMaker = callMaker;
        mContacts = contacts;
        mSkinsHandler = skinsHandler;
    }

    /**
     * Keeps the given list by reference and asks the grid to redraw.
     */
    public void updateList(List<ContactNumber> contacts) {
        mContacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells until updateList supplies one.
        return mContacts == null ? 0 : mContacts.size();
    }

    @Override
    public ContactNumber getItem(int position) {
        // There is no bounds or null check; the grid only asks for positions below getCount.
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells keep their old text, photo and listeners, so every one of them is set
        // again below.
        if (convertView == null)
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.speed_dial_item, parent, false);
        final ContactNumber contact = getItem(position);
        ImageView photo = (ImageView) convertView.findViewById(R.id.contactPhoto);
        TextView name = (TextView) convertView.findViewById(R.id.contactName);
        name.setText(contact.mName);
        photo.setImageBitmap(contact.mPhoto);
        // The second argument is true only for a real contact without a photo. Special cells have
        // ids of -1604 or less, so the empty cell -1607 with a null photo passes false.
        if (mSkinsHandler != null)
            mSkinsHandler.paintViewBackground(convertView, contact.mPhoto == null && contact.getID() > -1604L);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = contact.getID();
                // Ids -1604, -1605 and -1606 open pages, and -1607 does nothing. Every other id,
                // including any other negative one, places a call.
                if (id == -1604L)
                    mCallMaker.OpenPage(OPEN_SEARCH);
                else if (id == -1605L)
                    mCallMaker.OpenPage(OPEN_RECENTS);
                else if (id == -1606L)
                    mCallMaker.OpenPage(OPEN_DIALER);
                else if (id != -1607L)
                    mCallMaker.Call(contact);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Special cells return false and leave the long press unhandled, so they never
                // open a details dialog.
                if (contact.getID() <= -1604L)
                    return false;
                mCallMaker.OpenContactDetailsDialog(contact);
                return true;
            }
        });
        return convertView;
    }
}

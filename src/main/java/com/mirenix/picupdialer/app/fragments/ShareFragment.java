/*
 * Shows the phone's contacts as a multiple-choice list and sends SMS invites to the marked ones.
 * The contact list is read from the phone once and then cached in GlobalObject, so the marks stay
 * across openings of this screen. Row i of the list always stands for mUsers entry i. Sending
 * collects the marked numbers, posts them on a background thread, records the event and asks the
 * host activity to close the screen.
 */
package com.mirenix.picupdialer.app.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.GlobalObject;
import com.mirenix.picupdialer.app.model.User;
import com.mirenix.picupdialer.app.util.SmsSender;
import com.mirenix.picupdialer.utils.MixPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * SMS invite: the phone's contacts with a checkbox each; send posts the marked numbers to the SMS
 * gateway through SmsSender and closes the screen. The contact list is kept in GlobalObject.
 */
public class ShareFragment extends Fragment {

    /**
     * The host activity implements this to be told that the invite screen is done.
     */
    public interface ShareFragmentCallbacks {
        void finishedShareFragment();
    }

    private ShareFragmentCallbacks mCallbacks;
    private ArrayList<User> mUsers;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement the callbacks makes this cast throw
        // ClassCastException.
        mCallbacks = (ShareFragmentCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.share_sms_layout, container, false);

        // A cached list is reused as is, with its marks; the contacts are queried only when no
        // list is cached yet.
        mUsers = GlobalObject.getInstance().getSmsUserList();
        if (mUsers == null) {
            mUsers = loadContacts();
            GlobalObject.getInstance().setSmsUserList(mUsers);
        }
        ArrayList<String> rows = new ArrayList<>();
        for (User user : mUsers) {
            // Each row shows the full name, then a space, then the phone number.
            rows.add(user.fullName + " " + user.phoneNumber);
        }
        final ListView contactsList = (ListView) rootView.findViewById(R.id.contactsList);
        contactsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        contactsList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, rows));
        // Checks are restored by index, which works only because the rows were built from mUsers
        // in the same order.
        for (int i = 0; i < mUsers.size(); i++) {
            contactsList.setItemChecked(i, mUsers.get(i).marked);
        }
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list toggles the row before calling this listener, so isItemChecked already
                // returns the new state.
                mUsers.get(position).marked = contactsList.isItemChecked(position);
            }
        });

        rootView.findViewById(R.id.sendInvites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvites();
            }
        });
        return rootView;
    }

    private ArrayList<User> loadContacts() {
        ArrayList<User> users = new ArrayList<>();
        // The query returns one row per phone number, sorted by display name, so a contact with
        // two numbers appears twice.
        Cursor cursor = getActivity().getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 1 (the number) is passed first and column 0 (the name) second.
                users.add(new User(cursor.getString(1), cursor.getString(0)));
            }
            cursor.close();
        }
        return users;
    }

    private void sendInvites() {
        final List<String> numbers = new ArrayList<>();
        for (User user : mUsers) {
            if (user.marked)
                numbers.add(user.phoneNumber);
        }
        // With nothing marked, nothing is sent or tracked, but the screen still closes below.
        if (!numbers.isEmpty()) {
            // The application context is used because the thread may outlive this fragment's
            // activity.
            final SmsSender smsSender = new SmsSender(getActivity().getApplicationContext());
            // The gateway is a network call, so it must not run on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    smsSender.sendPostRequest(numbers);
                }
            }).start();
            MixPanel.Track("Invite by SMS (menu)");
        }
        // Runs right away, without waiting for the background send to finish.
        mCallbacks.finishedShareFragment();
    }
}

/*
 * Builds the call log rows from LogEvent entries and records which rows need skin colours. getView
 * creates each row from scratch and fills it from the event. A sentinel entry becomes a link to
 * the system call log. For other entries, rows without a phone book photo, and rows with a PicUp
 * picture, are appended to two lists that LogFragment reads through the getters. Each getView call
 * can append again, so the lists hold every row built so far, not one entry per position.
 */
package com.mirenix.picupdialer.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.fragments.LogFragment;
import com.mirenix.picupdialer.app.model.LogEvent;
import com.mirenix.picupdialer.app.util.SkinsHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per call: name, time, a call type icon, the phone book photo (or a skin coloured square)
 * and the PicUp picture and text exchanged on that call. The last row ("load_more_layout") opens
 * the phone's own call log. Rows without a photo and rows with a PicUp picture are remembered so
 * LogFragment can repaint them when the skin changes.
 */
public class CallLogAdapter extends ArrayAdapter<LogEvent> {

    /**
     * Pairs a row's root layout with its phone book photo view, so a later repaint can reach both
     * without searching the row again.
     */
    public static class ViewHolder {
        public RelativeLayout layout;
        public ImageView phoneBookPic;
    }

    private Activity mActivity;
    private SkinsHandler mSkinsHandler;
    /**
     * Holds every row whose event had no phone book photo, added only while a SkinsHandler is set.
     */
    private ArrayList<ViewHolder> mContactsWithoutImage = new ArrayList<ViewHolder>();
    /**
     * Holds the root layout of every row that shows a PicUp picture, added whether or not a
     * SkinsHandler is set.
     */
    private ArrayList<RelativeLayout> mContactsWithPicupPhoto = new ArrayList<RelativeLayout>();

    public CallLogAdapter(Activity activity, List<LogEvent> events, SkinsHandler skinsHandler, Activity context, LogFragment logFragment) {
        super(context, R.layout.call_log_item, events);
        mActivity = activity;
        mSkinsHandler = skinsHandler;
    }

    public ArrayList<ViewHolder> getContactsWithoutImageArrayList() {
        return mContactsWithoutImage;
    }

    public ArrayList<RelativeLayout> getContactsWithPicupPhotoArrayList() {
        return mContactsWithPicupPhoto;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call returns a new row with its own views and
        // listeners.
        View row = LayoutInflater.from(mActivity).inflate(R.layout.call_log_item, parent, false);
        LogEvent event = getItem(position);
        ViewHolder holder = new ViewHolder();
        holder.layout = (RelativeLayout) row.findViewById(R.id.logRow);
        holder.phoneBookPic = (ImageView) row.findViewById(R.id.phoneBookPic);
        TextView name = (TextView) row.findViewById(R.id.logName);
        TextView time = (TextView) row.findViewById(R.id.logTime);
        TextView userText = (TextView) row.findViewById(R.id.logUserText);
        ImageView typeIcon = (ImageView) row.findViewById(R.id.logCallType);
        ImageView picUpPhoto = (ImageView) row.findViewById(R.id.logPicUpPhoto);

        // The sentinel row only shows the "load more" text and gets a click listener. It returns
        // before any skin painting, so it never joins either list.
        if ("load_more_layout".equals(event.contactName)) {
            name.setText(R.string.load_more);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW with the call log content type lets the system open its own call
                    // log screen.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType(CallLog.Calls.CONTENT_TYPE);
                    mActivity.startActivity(intent);
                }
            });
            return row;
        }

        name.setText(event.contactName);
        time.setText(event.callTime);
        // Incoming calls get the incoming icon and outgoing calls the outgoing icon. Any other
        // type, such as MISSED_TYPE (3) or a rejected call, falls through to the missed icon.
        typeIcon.setImageResource(event.callType == CallLog.Calls.INCOMING_TYPE ? R.drawable.ic_call_incoming
                : event.callType == CallLog.Calls.OUTGOING_TYPE ? R.drawable.ic_call_outgoing : R.drawable.ic_call_missed);

        // A row with no photo and no SkinsHandler gets neither a bitmap nor a colour, and is not
        // remembered for repainting.
        if (event.phoneBookPhoto != null) {
            holder.phoneBookPic.setImageBitmap(event.phoneBookPhoto);
        } else if (mSkinsHandler != null) {
            holder.phoneBookPic.setBackgroundColor(mSkinsHandler.getCurrentLightColor());
            mSkinsHandler.paintViewBackground(holder.layout, true);
            mContactsWithoutImage.add(holder);
        }

        if (event.picUpPhotoLocation != null) {
            picUpPhoto.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + event.picUpPhotoLocation, picUpPhoto);
            userText.setText(event.userText);
            if (mSkinsHandler != null)
                mSkinsHandler.paintViewBackgroundWithTransparency(holder.layout, SkinsHandler.TRANSPARENT_COLOR_40, true);
            // Registered even when mSkinsHandler is null, so LogFragment can still find the row
            // later.
            mContactsWithPicupPhoto.add(holder.layout);
        }
        return row;
    }
}

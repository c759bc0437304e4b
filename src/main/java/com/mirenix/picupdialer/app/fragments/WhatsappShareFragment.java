/*
 * A tap on the invite view sends the invite message plus the app's store link as plain text. The
 * share intent is limited to the WhatsApp package, and a failure to start it is caught and logged.
 */
package com.mirenix.picupdialer.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.utils.Utils;

/**
 * Shares the invitation text and link through the WhatsApp app.
 */
public class WhatsappShareFragment extends Fragment {
    /**
     * Tag used when an error is logged from the share click.
     */
    private static final String TAG = "WhatsappShareFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.whatsapp_share_layout, container, false);

        rootView.findViewById(R.id.inviteText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                whatsappIntent.setType("text/plain");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.viral_msg_one) + " " + getString(R.string.viral_msg_two) + " " + getString(R.string.app_play_url_share));
                // Limiting the intent to the WhatsApp package skips the system chooser. If
                // WhatsApp is not installed, startActivity throws ActivityNotFoundException, which
                // the catch below handles.
                whatsappIntent.setPackage("com.whatsapp");
                try {
                    startActivity(whatsappIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Logs the line number from the top frame of the exception's stack.
                    Utils.LogTheError(getActivity(), TAG, e.toString(), e.getStackTrace()[0].getLineNumber());
                }
            }
        });
        return rootView;
    }
}

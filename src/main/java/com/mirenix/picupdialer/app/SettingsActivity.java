/*
 * Binds one checkbox to the "outgoingcallringtone" preference and saves each change as soon as it
 * is made.
 */
package com.mirenix.picupdialer.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mirenix.picupdialer.R;

/**
 * Settings screen: whether the own ringtone plays while an outgoing call rings
 * (OutgoingCallWindowManager reads "outgoingcallringtone").
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);

        final SharedPreferences mPreferences = getSharedPreferences("PicUpPreferences", MODE_PRIVATE);
        CheckBox outgoingCallRingtone = (CheckBox) findViewById(R.id.outgoingCallRingtone);
        // The setting counts as on until the user first unchecks it.
        outgoingCallRingtone.setChecked(mPreferences.getBoolean("outgoingcallringtone", true));
        outgoingCallRingtone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply writes in the background, so there is no separate save step.
                mPreferences.edit().putBoolean("outgoingcallringtone", isChecked).apply();
            }
        });
    }
}

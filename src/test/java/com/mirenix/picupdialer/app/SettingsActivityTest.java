/*
 * Checks that the outgoing-call ringtone checkbox starts checked and that one click stores false
 * under outgoingcallringtone in PicUpPreferences.
 */
package com.mirenix.picupdialer.app;

import android.content.Context;
import android.widget.CheckBox;

import com.mirenix.picupdialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void outgoingRingtoneSwitchWritesThePreferenceTheOutgoingWindowReads() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox box = (CheckBox) activity.findViewById(R.id.outgoingCallRingtone);
        assertTrue(box.isChecked());

        box.performClick();

        // The true default makes the assertion fail if the click wrote nothing.
        assertFalse(activity.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE)
                .getBoolean("outgoingcallringtone", true));
    }
}

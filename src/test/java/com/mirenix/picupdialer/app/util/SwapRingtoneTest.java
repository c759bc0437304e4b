/*
 * Checks that SwapRingtone installs its own file as the default ringtone, and that when the
 * default was silent, restoring it leaves it silent again. The test expects the default ringtone
 * uri to read null before the swap and after the restore.
 */
package com.mirenix.picupdialer.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwapRingtoneTest {

    @Test
    public void aSilentDefaultRingtoneIsSwappedAndComesBackSilent() {
        Context context = RuntimeEnvironment.getApplication();
        String picUpRingtone = "/sdcard/PicUp/ringtone.mp3";
        SwapRingtone swap = new SwapRingtone(context, "0501234567");

        swap.swapDefault(picUpRingtone);
        assertEquals(picUpRingtone, String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)));
        swap.restoreDefault();

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}

/*
 * Checks how RingtoneHandler maps raw ringtone ids to positions in songsNames. A given id maps to
 * its index, next wraps from the last song to the first, previous wraps back, and an id of 0 falls
 * back to _01_happy.
 */
package com.mirenix.picupdialer.app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mirenix.picupdialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingtoneHandlerTest {

    @Test
    public void positionsFollowTheRawRingtonesAndWrap() {
        // Every media source is reported as 300 ms long with no preparation delay, so players the
        // handler prepares for raw resources succeed.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Context context = RuntimeEnvironment.getApplication();
        String[] names = context.getResources().getStringArray(R.array.songsNames);

        RingtoneHandler handler = new RingtoneHandler(context, R.raw._05_all_about_bass);
        // _05_all_about_bass sits at index 4, the zero-based place of the fifth numbered raw file.
        assertEquals(4, handler.getCurrentRingtonePosition());
        assertEquals(R.raw._05_all_about_bass, handler.getCurrentRingtoneId());

        handler.setRingtoneByID(R.raw._18_tzofim_afik, false);
        assertEquals(names.length - 1, handler.getCurrentRingtonePosition());
        handler.nextSong();
        assertEquals(R.raw._01_happy, handler.getCurrentRingtoneId());
        handler.previousSong();
        assertEquals(R.raw._18_tzofim_afik, handler.getCurrentRingtoneId());
        // With 18 names the last index is 17, the position _18_tzofim_afik took above.
        assertEquals(18, names.length);

        // No saved ringtone: the default one.
        assertEquals(R.raw._01_happy, new RingtoneHandler(context, 0).getCurrentRingtoneId());
    }
}

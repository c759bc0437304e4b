/*
 * Tests the ringtone picker. Tapping a row plays a preview through the adapter's mMediaPlayer, and
 * Choose sets RESULT_OK with that row's raw resource id and leaves the player field null. A second
 * picker shows that Exit finishes with RESULT_CANCELED and no result intent, even after a row was
 * tapped.
 */
package com.mirenix.picupdialer.app;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.ListView;

import com.mirenix.picupdialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickRingtoneActivityTest {

    /**
     * A ListView has no child rows until it is measured and laid out. At 480x2000 the rows used
     * here, indexes 2 and 4, exist.
     */
    private ListView shownList(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.ringtonesListView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void tappedRingtonePlaysAndChooseReturnsItsIdWhileExitReturnsNothing() {
        // Every source reports a 1000 ms length so the preview player can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Robolectric binds any service with a null binder, which the Facebook SDK's ad-id lookup
        // (AppEventsLogger.activateApp) can't take; on a phone the bind fails or gives a binder.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        PickRingtoneActivity picker = Robolectric.buildActivity(PickRingtoneActivity.class).setup().get();
        ListView list = shownList(picker);

        // Row index 2 is the one returned as R.raw._03_watch_me below.
        list.getChildAt(2).performClick();
        // mMediaPlayer is private to the adapter, so it is read by reflection.
        MediaPlayer preview = ReflectionHelpers.getField(list.getAdapter(), "mMediaPlayer");
        assertTrue(preview.isPlaying());

        picker.findViewById(R.id.choose).performClick();
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(R.raw._03_watch_me, shadow.getResultIntent().getIntExtra(PickRingtoneActivity.EXTRA_RINGTONE_ID, 0));
        assertNull(ReflectionHelpers.getField(list.getAdapter(), "mMediaPlayer"));

        // A fresh picker for Exit: a row is tapped first so a choice exists, yet no result may be
        // set.
        PickRingtoneActivity exited = Robolectric.buildActivity(PickRingtoneActivity.class).setup().get();
        shownList(exited).getChildAt(4).performClick();
        exited.findViewById(R.id.exit).performClick();
        assertTrue(exited.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(exited).getResultCode());
        assertNull(shadowOf(exited).getResultIntent());
    }
}

/*
 * Sends the connectivity broadcast twice: first with the default active network, then with none.
 * After each broadcast it advances the main looper by 11 seconds so that delayed handling can run.
 * The first broadcast must leave a repeating alarm every 5 minutes aimed at a component whose
 * class name ends in NetworkReceiver. The second must leave no alarm scheduled.
 */
package com.mirenix.picupdialer.app.receiver;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangesReceiverTest {

    @Test
    public void connectivityChangeSetsAndCancelsTheHeartbeatAlarm() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idleFor moves the looper clock forward and runs the messages that fall due, so the alarm
        // is read only after any delayed work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 5 * 60 * 1000 is 300000 ms.
        assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
        assertTrue(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("NetworkReceiver"));

        // With no active network info the device looks offline, which must cancel the alarm.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertNull(alarms.peekNextScheduledAlarm());
    }
}

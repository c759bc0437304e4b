/*
 * Drives KeepAliveService through one call's pickup, incoming-call and hangup intents, then
 * through a second call, using the paused main looper as the clock. The first instance must post a
 * foreground notification on pickup and stop itself on hangup. Thirty seconds later a new instance
 * must survive seventy more seconds and keep notification 1234 posted.
 */
package com.mirenix.picupdialer.app.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    @Test
    public void goesForegroundOnPickupAndStopsOnHangup_theNextCallKeepsItsOwnTime() {
        Context context = RuntimeEnvironment.getApplication();
        // the actions as GcmIntentService and PhoneCallReceiver send them
        ServiceController<KeepAliveService> controller = Robolectric.buildService(KeepAliveService.class,
                new Intent("com.msulamy.incall.PICKUP", null, context, KeepAliveService.class)).create().startCommand(0, 1);
        // The shadow is kept so that isStoppedBySelf can be read after later start commands on the
        // same instance.
        ShadowService service = shadowOf(controller.get());
        assertNotNull(service.getLastForegroundNotification());
        assertFalse(service.isStoppedBySelf());
        controller.withIntent(new Intent("com.example.incall.INCOMING_CALL", null, context, KeepAliveService.class)).startCommand(0, 2);
        // Advances the clock thirty seconds while the call is in progress. Any delayed work the
        // service has posted by then runs if it is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        controller.withIntent(new Intent("com.example.incall.HANGUP", null, context, KeepAliveService.class)).startCommand(0, 3);
        assertTrue(service.isStoppedBySelf());
        // Destroying the controller ends the first instance before the second is built, as the
        // system would after stopSelf.
        controller.destroy();

        // A minute later the next call: the first call's two-minute stop does not end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ServiceController<KeepAliveService> next = Robolectric.buildService(KeepAliveService.class,
                new Intent("com.msulamy.incall.PICKUP", null, context, KeepAliveService.class)).create().startCommand(0, 1);
        next.withIntent(new Intent("com.example.incall.INCOMING_CALL", null, context, KeepAliveService.class)).startCommand(0, 2);
        // Counting from the first call's start, the clock now stands at 130 seconds. A two-minute
        // stop scheduled by the first call would have fired inside this window, and it must not
        // end the second instance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertFalse(shadowOf(next.get()).isStoppedBySelf());
        assertNotNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234));
    }
}

package com.mirenix.picupdialer.app.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    @Test
    public void goesForegroundOnPickupAndStopsOnHangup() {
        Context context = RuntimeEnvironment.getApplication();
        // the actions as GcmIntentService and PhoneCallReceiver send them
        ServiceController<KeepAliveService> controller = Robolectric.buildService(KeepAliveService.class,
                new Intent("com.msulamy.incall.PICKUP", null, context, KeepAliveService.class)).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        assertNotNull(service.getLastForegroundNotification());
        assertFalse(service.isStoppedBySelf());

        controller.withIntent(new Intent("com.example.incall.HANGUP", null, context, KeepAliveService.class)).startCommand(0, 2);
        assertTrue(service.isStoppedBySelf());
    }
}

/*
 * Checks that missed calls pile up in one notification. Two notifyMissedCall calls must add two
 * entries to NotificationReceiver's static count but post a single notification under
 * MISSED_NOTIFICATION_ID. Sending that notification's delete intent must then clear the count.
 */
package com.mirenix.picupdialer.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.mirenix.picupdialer.app.model.MissedContact;
import com.mirenix.picupdialer.app.receiver.NotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {

    @Test
    public void missedCallsPileUpUntilTheNotificationIsDismissed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap picture = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        // The count is static and may hold entries from earlier tests in the same JVM, so it is
        // read first and the additions are checked as a difference.
        int before = NotificationReceiver.getMissedActiveNotificationsSize();

        new NotificationHandler(app).notifyMissedCall(new MissedContact("Dana", "0501234567", new Date(), "hi"), picture);
        // A null message covers a missed call that came without text.
        new NotificationHandler(app).notifyMissedCall(new MissedContact("Noa", "0527654321", new Date(), null), picture);

        assertEquals(before + 2, NotificationReceiver.getMissedActiveNotificationsSize());
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(NotificationHandler.MISSED_NOTIFICATION_ID);
        assertNotNull(notification.deleteIntent);

        // Sending the intent only queues its delivery, and idling the main looper runs it. The
        // count must then be zero, which also clears any entries left over from earlier tests.
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, NotificationReceiver.getMissedActiveNotificationsSize());
    }
}

/*
 * Builds and posts one inbox-style missed-call notification whose lines come from the missed-call
 * list kept by NotificationReceiver; dismissing it sends a broadcast back to that receiver, and
 * tapping it opens the app's launch activity when there is one.
 */
package com.mirenix.picupdialer.app.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.model.MissedContact;
import com.mirenix.picupdialer.app.receiver.NotificationReceiver;

/**
 * Posts the missed-call notification. The missed calls pile up in NotificationReceiver's list
 * until the user dismisses the notification.
 */
public class NotificationHandler {
    /**
     * The fixed id makes each new post replace the earlier notification instead of adding another.
     */
    public static final int MISSED_NOTIFICATION_ID = 1;
    private Context mContext;

    public NotificationHandler(Context context) {
        mContext = context;
    }

    public void notifyMissedCall(MissedContact contact, Bitmap picture) {
        // The new call is added before the lines are built, so it is counted too: after a third
        // missed call the inbox shows three lines and the number 3.
        NotificationReceiver.addMissedNotification(contact);
        Intent deleteIntent = new Intent(mContext, NotificationReceiver.class)
                .setAction(NotificationReceiver.NOTIFICATION_MISSED_CANCELLED);
        Intent openIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        int missed;
        // The size and every line are read under the receiver's lock so the list cannot change
        // between the count and the loop.
        synchronized (NotificationReceiver.getMissedLock()) {
            missed = NotificationReceiver.getMissedActiveNotificationsSize();
            for (int i = 0; i < missed; i++)
                style.addLine(NotificationReceiver.getMissedNotification(i).toString());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_stat_gcm)
                .setLargeIcon(picture)
                .setContentTitle(contact.getName())
                .setContentText(contact.getNumber() + " " + contact.getText())
                .setWhen(contact.getTime().getTime())
                .setNumber(missed)
                .setStyle(style)
                .setAutoCancel(true)
                .setDeleteIntent(PendingIntent.getBroadcast(mContext, 0, deleteIntent, 0));
        // getLaunchIntentForPackage gives null when the package has no launcher activity; then the
        // notification gets no tap action.
        if (openIntent != null)
            builder.setContentIntent(PendingIntent.getActivity(mContext, 0, openIntent, 0));
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(MISSED_NOTIFICATION_ID, builder.build());
    }
}

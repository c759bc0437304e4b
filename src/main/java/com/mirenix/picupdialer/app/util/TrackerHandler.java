/*
 * Both methods fetch the application's app tracker on each call and send one analytics hit built
 * with HitBuilders.
 */
package com.mirenix.picupdialer.app.util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mirenix.picupdialer.app.PicUpApplication;

/**
 * Sends screen views and events to the app's analytics tracker.
 */
public class TrackerHandler {

    public static void sendScreen(PicUpApplication application, String screenName) {
        Tracker tracker = application.getTracker(PicUpApplication.TrackerName.APP_TRACKER);
        // The screen name is set on the tracker itself, so it stays on later hits until the next
        // sendScreen.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void sendEvent(PicUpApplication application, String category, String action, String label) {
        application.getTracker(PicUpApplication.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label).build());
    }
}

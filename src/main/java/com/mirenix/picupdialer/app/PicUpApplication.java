/*
 * Sets up the Facebook SDK, Mixpanel and the Universal Image Loader once, when the process starts,
 * so every screen can use them without its own setup. Analytics trackers are created on their
 * first request and then cached per TrackerName.
 */
package com.mirenix.picupdialer.app;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.utils.MixPanel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

/**
 * The application: starts the Facebook SDK, Mixpanel and the image loader, and holds the
 * analytics trackers.
 */
public class PicUpApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Holds at most one tracker per enum value, and TrackerName has only APP_TRACKER.
     */
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        MixPanel.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        // synchronized makes the check and the creation one step, so callers asking at the same
        // time get the same tracker. Each tracker uses the ga_trackingId string resource.
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId)));
        }
        return mTrackers.get(trackerId);
    }
}

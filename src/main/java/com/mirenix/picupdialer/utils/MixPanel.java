/*
 * Holds one static Mixpanel instance built from the token string resource; init must run before
 * Track, which otherwise finds it null.
 */
package com.mirenix.picupdialer.utils;

import android.content.Context;

import com.mirenix.picupdialer.R;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * Sends analytics events to Mixpanel; PicUpApplication initialises it.
 */
public class MixPanel {
    private static MixpanelAPI mMixpanel;

    public static void init(Context context) {
        mMixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token));
    }

    public static void Track(String event) {
        mMixpanel.track(event);
    }
}

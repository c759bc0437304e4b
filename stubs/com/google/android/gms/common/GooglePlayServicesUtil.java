// Stand-in for the Google Play services availability check. The served play-services-base 8.4.0
// answers SERVICE_MISSING without the device's Google Play services app, which is not here; the
// push service it stands for is the GoogleCloudMessaging stand-in, which is always present.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    // No error is ever reported, so none is recoverable.
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}

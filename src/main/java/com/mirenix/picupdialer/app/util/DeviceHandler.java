package com.mirenix.picupdialer.app.util;

import android.os.Build;

public class DeviceHandler {

    /**
     * Returns the maker and the model as the device reports them, e.g. "LGE LG-D855".
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}

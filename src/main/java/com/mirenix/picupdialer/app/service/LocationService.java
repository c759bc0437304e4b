/*
 * Asks the system for the location providers that are currently enabled and returns the first
 * cached last-known fix it finds, without requesting a fresh one; null means no enabled provider
 * has any fix.
 */
package com.mirenix.picupdialer.app.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the last known location of the passed context's location providers, or null.
 */
public class LocationService {

    private final Context mContext;

    public LocationService(Context context) {
        mContext = context;
    }

    public Location getLocation() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}

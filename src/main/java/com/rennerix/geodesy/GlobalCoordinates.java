/*
 * Stores a latitude and longitude pair, normalized after construction and after every setter call.
 * Latitude ends in [-90, 90] and longitude in (-180, 180]. Points order by longitude first, then
 * latitude.
 */
package com.rennerix.geodesy;

import java.io.Serializable;

public class GlobalCoordinates implements Comparable<GlobalCoordinates>, Serializable
{
    private double mLatitude;
    private double mLongitude;

    /**
     * Latitude is first wrapped into [-180, 180). Beyond a pole it is reflected and longitude is
     * turned by 180 degrees. Example: (100, 10) wraps to 100, reflects to 80 with longitude 190,
     * and 190 then wraps to -170. Longitude -180 becomes 180.
     */
    private void canonicalize()
    {
        // canonicalize latitude
        mLatitude = (mLatitude + 180) % 360;
        // Java's % keeps the sign of the dividend, so a negative sum needs 360 added.
        if (mLatitude < 0)
            mLatitude += 360;
        mLatitude -= 180;

        // if latitude over +/- 90, adjust longitude
        if (mLatitude > 90)
        {
            mLatitude = 180 - mLatitude;
            mLongitude += 180;
        }
        else if (mLatitude < -90)
        {
            mLatitude = -180 - mLatitude;
            mLongitude += 180;
        }

        // canonicalize longitude, if needed
        mLongitude = (mLongitude + 180) % 360;
        if (mLongitude <= 0)
            mLongitude += 360;
        mLongitude -= 180;
    }

    public GlobalCoordinates(double latitude, double longitude)
    {
        mLatitude = latitude;
        mLongitude = longitude;
        canonicalize();
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    /**
     * Because canonicalize works on both fields, setting latitude 100 also shifts longitude by
     * 180.
     */
    public void setLatitude(double latitude)
    {
        mLatitude = latitude;
        canonicalize();
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public void setLongitude(double longitude)
    {
        mLongitude = longitude;
        canonicalize();
    }

    public int compareTo(GlobalCoordinates other)
    {
        int retval;

        // longitude is more significant than latitude
        if (mLongitude < other.mLongitude)
            retval = -1;
        else if (mLongitude > other.mLongitude)
            retval = 1;

        // in which case, latitude is more significant
        else if (mLatitude < other.mLatitude)
            retval = -1;
        else if (mLatitude > other.mLatitude)
            retval = 1;

        // otherwise, the two points must be the same
        else
            retval = 0;

        return retval;
    }

    @Override
    public int hashCode()
    {
        // The product is truncated to int before the wrapping multiply, so every point on the
        // equator or the prime meridian gets the same value.
        int r = (int) (mLongitude * mLatitude * 1000000 + 1021) * 1000033;
        return r;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean retval = false;
        if (obj instanceof GlobalCoordinates)
        {
            GlobalCoordinates other = (GlobalCoordinates) obj;
            retval = (mLongitude == other.mLongitude) && (mLatitude == other.mLatitude);
        }
        return retval;
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        // Example: (-33.5, 151.2) prints 33.5S;151.2E; with a trailing semicolon, and zero counts
        // as N or E.
        buffer.append(Math.abs(mLatitude));
        buffer.append((mLatitude >= 0) ? 'N' : 'S');
        buffer.append(';');

        buffer.append(Math.abs(mLongitude));
        buffer.append((mLongitude >= 0) ? 'E' : 'W');
        buffer.append(';');

        return buffer.toString();
    }
}

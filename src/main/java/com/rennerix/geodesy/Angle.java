/*
 * Converts between degrees and radians with a fixed pi/180 factor; for example, 180 degrees gives
 * pi.
 */
package com.rennerix.geodesy;

public class Angle
{
    private static final double PiOver180 = 0.017453292519943295769236907684886;

    // do not instantiate or derive
    private Angle()
    {}

    public static double toRadians(double degrees)
    {
        return PiOver180 * degrees;
    }

    public static double toDegrees(double radians)
    {
        return radians / PiOver180;
    }
}

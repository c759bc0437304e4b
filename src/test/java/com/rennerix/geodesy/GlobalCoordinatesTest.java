/*
 * Checks GlobalCoordinates' canonical form for out-of-range values, its ordering, its equality and
 * hash code, and the hemisphere letters in its text form.
 */
package com.rennerix.geodesy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GlobalCoordinatesTest {

    @Test
    public void canonicalisesPastAPoleAndPast180() {
        // Latitude 100 is 10 degrees past the north pole. It folds back to 80 and the longitude
        // turns half a circle, so 10 becomes -170.
        GlobalCoordinates pastPole = new GlobalCoordinates(100, 10);
        assertEquals(80, pastPole.getLatitude(), 1e-9);
        assertEquals(-170, pastPole.getLongitude(), 1e-9);

        // -95 folds back to -85, and -20 plus 180 gives 160.
        GlobalCoordinates pastSouthPole = new GlobalCoordinates(-95, -20);
        assertEquals(-85, pastSouthPole.getLatitude(), 1e-9);
        assertEquals(160, pastSouthPole.getLongitude(), 1e-9);

        // 190 wraps to -170, and -180 is stored as 180, so stored longitudes run above -180 up to
        // 180.
        assertEquals(-170, new GlobalCoordinates(0, 190).getLongitude(), 1e-9);
        assertEquals(180, new GlobalCoordinates(0, -180).getLongitude(), 1e-9);
        assertEquals(Math.PI / 2, Angle.toRadians(90), 1e-12);
    }

    @Test
    public void ordersByLongitudeThenLatitudeAndComparesEqual() {
        GlobalCoordinates west = new GlobalCoordinates(50, -10);
        GlobalCoordinates east = new GlobalCoordinates(-50, 10);
        GlobalCoordinates eastNorth = new GlobalCoordinates(-40, 10);
        // Longitude is compared first, so west sorts before east despite its higher latitude. At
        // equal longitude, -50 comes before -40.
        assertTrue(west.compareTo(east) < 0);
        assertTrue(east.compareTo(eastNorth) < 0);
        // 370 wraps to 10, so the two points are the same and compare as 0.
        assertEquals(0, east.compareTo(new GlobalCoordinates(-50, 370)));

        // The two are equal after canonicalisation, and their hash codes must agree so they work
        // as the same key.
        assertEquals(new GlobalCoordinates(0, 180), new GlobalCoordinates(0, -180));
        assertEquals(new GlobalCoordinates(0, 180).hashCode(), new GlobalCoordinates(0, -180).hashCode());
        assertNotEquals(west, east);
    }

    @Test
    public void writesHemisphereLetters() {
        // Each value is written as its absolute double with N or S, then E or W, each followed by
        // a semicolon, so -3 becomes 3.0W.
        assertEquals("12.5N;3.0W;", new GlobalCoordinates(12.5, -3).toString());
        assertEquals("45.0S;120.0E;", new GlobalCoordinates(-45, 120).toString());
    }
}

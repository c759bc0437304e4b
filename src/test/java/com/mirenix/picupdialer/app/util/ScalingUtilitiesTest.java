/*
 * Checks that CROP decoding of a 1500 by 500 PNG to 480 by 480 keeps only the centre. The largest
 * centred square in a 3:1 picture is the 500-pixel middle third, which is all green, so pixels
 * near two opposite corners of the result must be green.
 */
package com.mirenix.picupdialer.app.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScalingUtilitiesTest {

    @Test
    public void cropKeepsTheCentreAtTheAskedSize() {
        // a wide picture: red and blue sides, a green middle third
        Bitmap wide = Bitmap.createBitmap(1500, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wide);
        canvas.drawColor(Color.RED);
        // After the clip only x from 500 up to 1000 is painted green; both sides keep the red
        // fill.
        canvas.clipRect(500, 0, 1000, 500);
        canvas.drawColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.PNG, 100, png);

        Bitmap cropped = ScalingUtilities.decodeImage(png.toByteArray(), 480, 480, ScalingUtilities.ScalingLogic.CROP);

        assertEquals(480, cropped.getWidth());
        assertEquals(480, cropped.getHeight());
        assertEquals(Color.GREEN, cropped.getPixel(2, 2));
        assertEquals(Color.GREEN, cropped.getPixel(477, 477));
    }
}

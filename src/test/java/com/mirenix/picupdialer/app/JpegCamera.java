/*
 * Replaces Camera.takePicture in Robolectric tests so the jpeg callback is called at once with a
 * real 640x480 JPEG in one solid colour; the shutter and raw callbacks are never called.
 */
package com.mirenix.picupdialer.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/** A camera whose pictures are a real JPEG (Robolectric's camera gives empty ones). */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {

    /**
     * Also used to build picture bytes elsewhere, such as the blue gallery picture in
     * MainActivityTest; quality 90 keeps the solid colour close enough through compression.
     */
    public static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        jpeg.onPictureTaken(jpeg(Color.RED), null);
    }
}

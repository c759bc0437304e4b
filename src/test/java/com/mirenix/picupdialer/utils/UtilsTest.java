/*
 * Checks that a picture saved where the call flow saves it is found again by LogFragment. The path
 * from getOutputMediaFileUri gets a .logPictures folder inserted before its IMG file name.
 * checkIfPicAndTextExists for the same text must then report that path in its imageLocation field.
 */
package com.mirenix.picupdialer.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;

import com.mirenix.picupdialer.app.fragments.LogFragment;
import com.mirenix.picupdialer.app.util.BitmapHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void theCallLogFindsThePictureSavedUnderTheMediaFilePath() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // as CallHandler saves the picture sent with a call to Dana
        String path = Utils.getOutputMediaFileUri("To Dana", context);
        int logPicturesIndex = path.indexOf("IMG");
        // For example, dir/IMG_1.jpg becomes dir/.logPictures/IMG_1.jpg. The path must contain IMG
        // after a separator, otherwise indexOf gives -1 and substring throws.
        path = path.substring(0, logPicturesIndex - 1) + "/" + ".logPictures" + "/" + path.substring(logPicturesIndex);
        new BitmapHandler(context).saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), path);

        Object found = new LogFragment().checkIfPicAndTextExists(System.currentTimeMillis(), "To Dana", context);
        // The result's type is not named in the test, so the field is read reflectively. getField
        // finds only public fields.
        Field imageLocation = found.getClass().getField("imageLocation");
        imageLocation.setAccessible(true);
        assertEquals(path, imageLocation.get(found));
    }
}

/*
 * Decoding runs twice: first only for the bounds, then for the pixels at an integer sample size
 * chosen from those bounds; the result is drawn with filtering into a new bitmap. wider compares
 * aspect ratios and, with the scaling logic, decides which side drives both the sample size and
 * the crop or fit.
 */
package com.mirenix.picupdialer.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes a picture at the smallest sample size that still covers the asked size, then crops or
 * fits it to exactly that size.
 */
public class ScalingUtilities {

    /**
     * CROP fills the whole size and cuts the overflow at the centre; FIT keeps the whole picture.
     */
    public enum ScalingLogic {
        CROP, FIT
    }

    public static Bitmap decodeImage(byte[] data, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inJustDecodeBounds = false;
        // If the bytes are not a picture the bounds are -1; max(1, ...) still gives a valid sample
        // size, the second decode returns null and so does decodeImage.
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        Bitmap unscaled = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return unscaled == null ? null : createScaledBitmap(unscaled, dstWidth, dstHeight, scalingLogic);
    }

    private static boolean wider(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        return (float) srcWidth / srcHeight > (float) dstWidth / dstHeight;
    }

    private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        // CROP samples by the side that will not be cut and FIT by the side that will fill: a
        // 4000x3000 source for 400x400 is wider, so CROP uses 3000/400 = 7 and FIT uses 4000/400 =
        // 10.
        boolean byHeight = wider(srcWidth, srcHeight, dstWidth, dstHeight) == (scalingLogic == ScalingLogic.CROP);
        return Math.max(1, byHeight ? srcHeight / dstHeight : srcWidth / dstWidth);
    }

    public static Bitmap createScaledBitmap(Bitmap unscaled, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        int w = unscaled.getWidth(), h = unscaled.getHeight();
        boolean wider = wider(w, h, dstWidth, dstHeight);
        Rect src = new Rect(0, 0, w, h);
        Rect dst = new Rect(0, 0, dstWidth, dstHeight);
        if (scalingLogic == ScalingLogic.CROP) {
            if (wider) {
                // An 800x600 bitmap cropped to 400x400 keeps a centred 600-pixel-wide strip, from
                // x 100 to 700.
                int cropWidth = (int) (h * (float) dstWidth / dstHeight);
                src = new Rect((w - cropWidth) / 2, 0, (w + cropWidth) / 2, h);
            } else {
                int cropHeight = (int) (w * (float) dstHeight / dstWidth);
                src = new Rect(0, (h - cropHeight) / 2, w, (h + cropHeight) / 2);
            }
        } else if (wider) {
            // FIT keeps the source's ratio, so the result is smaller than asked on one side:
            // 800x600 fitted to 400x400 gives 400x300.
            dst = new Rect(0, 0, dstWidth, (int) (dstWidth * (float) h / w));
        } else {
            dst = new Rect(0, 0, (int) (dstHeight * (float) w / h), dstHeight);
        }
        Bitmap scaled = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(unscaled, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }
}

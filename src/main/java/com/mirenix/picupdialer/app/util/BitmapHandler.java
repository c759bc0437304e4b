/*
 * Bitmap helpers: one reads a photo blob from the contacts provider and decodes it, one writes a
 * bitmap to a file as PNG, and one returns a desaturated copy. The instance methods use the
 * context passed at construction, for the content resolver and for error logging; toGrayscale is
 * static and needs none.
 */
package com.mirenix.picupdialer.app.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.provider.ContactsContract;

import com.mirenix.picupdialer.utils.Utils;

import java.io.FileOutputStream;

/**
 * Reads contact photos and saves and converts bitmaps.
 */
public class BitmapHandler {
    private static final String TAG = BitmapHandler.class.getSimpleName();
    private Context mContext;

    public BitmapHandler(Context context) {
        mContext = context;
    }

    /**
     * Returns the photo stored in the contacts data row with this id, or null.
     */
    public Bitmap getContactsThumbnailsByID(int photoId) {
        Bitmap photo = null;
        // The id is matched against the Data table's own row _ID, so it must be a photo row id,
        // not a contact id; only the photo blob column is fetched.
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                ContactsContract.Data._ID + " = ?", new String[]{String.valueOf(photoId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                // The result stays null when there is no such row, the blob is null, or the bytes
                // do not decode.
                if (data != null)
                    photo = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            cursor.close();
        }
        return photo;
    }

    public Bitmap getContactPhotoByPhotoId(int photoId) {
        return getContactsThumbnailsByID(photoId);
    }

    /**
     * Writes the bitmap as a PNG file at the given path.
     */
    public void saveBitmap(Bitmap bitmap, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            // PNG is lossless, so the quality value 100 has no effect; any failure, such as an
            // unwritable path, is only logged.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            Utils.LogTheError(mContext, TAG, e.toString(), e.getStackTrace()[0].getLineNumber());
        }
    }

    public static Bitmap toGrayscale(Bitmap original) {
        Bitmap grayscale = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(grayscale).drawBitmap(original, 0, 0, paint);
        return grayscale;
    }
}

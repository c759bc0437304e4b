package com.mirenix.picupdialer.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirenix.picupdialer.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Small helpers shared by the screens, receivers and services.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    // placeholders shown for a contact that is not on PicUp
    public static int[] coloredPlaceholders = {
            R.drawable.placeholder_purple,
            R.drawable.placeholder_blue,
            R.drawable.placeholder_green,
            R.drawable.placeholder_orange
    };

    private static int[] blackAndWhitePictures = {
            R.drawable.placeholder_black,
            R.drawable.placeholder_grey
    };

    /**
     * Logs an error with the line it came from. The context may be null.
     */
    public static void LogTheError(Context context, String tag, String msg, int line) {
        Log.e(String.valueOf(tag), "line " + line + ": " + msg);
    }

    public static boolean HasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isRTL(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Swaps the icon and the text of a menu row, so the icon comes after the text.
     */
    public static void replaceRowToRTL(View image, View text) {
        ViewGroup row = (ViewGroup) image.getParent();
        row.removeView(image);
        row.addView(image, row.indexOfChild(text) + 1);
    }

    /**
     * Shows the picture the menu was started with, else the saved profile picture.
     */
    public static void setBackgroundImage(Bundle extras, ImageView imageView, SharedPreferences preferences) {
        byte[] image = extras != null ? extras.getByteArray("PLACEHOLDER_IMAGE") : null;
        if (image == null) {
            String saved = preferences.getString("profile_image", "");
            if (saved.length() == 0)
                return;
            image = Base64.decode(saved.getBytes(), Base64.DEFAULT);
        }
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
    }

    /**
     * Returns the path of a new picture file, Pictures/PicUp/IMG_<time>_<nameSuffix>.png, and makes
     * the PicUp folder and its hidden .logPictures folder.
     */
    public static String getOutputMediaFileUri(String nameSuffix, Context context) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "PicUp");
        new File(mediaStorageDir, ".logPictures").mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + "_" + nameSuffix + ".png";
    }

    public static int randomizeBlackAndWhitePicture() {
        return blackAndWhitePictures[new Random().nextInt(blackAndWhitePictures.length)];
    }

    public static void VibrateOnButtonClick(Context context) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
    }

    public static void TelephonyEndCall(Context context) {
        try {
            ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
        } catch (Exception e) {
            LogTheError(context, TAG, e.toString(), e.getStackTrace()[0].getLineNumber());
        }
    }

    public static void TelephonyAnswerCall(Context context) {
        try {
            ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
        } catch (Exception e) {
            LogTheError(context, TAG, e.toString(), e.getStackTrace()[0].getLineNumber());
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDeviceDPI(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static int convertDPItoPixels(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Opens the messaging app on a new message to the number.
     */
    public static void sendMessage(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows toRes, or fromRes again when state is set.
     */
    public static void changeIcon(ImageView imageView, int fromRes, int toRes, boolean state, Context context) {
        imageView.setImageResource(state ? fromRes : toRes);
    }
}

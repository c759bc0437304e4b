/*
 * Caches each font on first request, so later calls with the same identifier return the same
 * Typeface object instead of reading the asset again.
 */
package com.mirenix.picupdialer.app.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the app's fonts from the assets once and keeps them.
 */
public class CustomFontsLoader {
    public static final int ROBOTO_THIN = 0;
    public static final int ROBOTO = 1;

    private static final String[] fontPath = {"fonts/Roboto-Thin.ttf", "fonts/Roboto-Regular.ttf"};
    private static Typeface[] fonts = new Typeface[fontPath.length];

    public static Typeface getTypeface(Context context, int fontIdentifier) {
        // fontIdentifier indexes fontPath, so only ROBOTO_THIN and ROBOTO are valid values.
        if (fonts[fontIdentifier] == null) {
            fonts[fontIdentifier] = Typeface.createFromAsset(context.getAssets(), fontPath[fontIdentifier]);
        }
        return fonts[fontIdentifier];
    }
}

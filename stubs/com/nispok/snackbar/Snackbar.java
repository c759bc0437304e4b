// Stand-in for the com.nispok:snackbar library as the app's fork had it: a bar with a play/pause
// icon and a song title, shown inside a given layout. Only the members UserPictureFragment calls.
package com.nispok.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar extends LinearLayout {

    public enum SnackbarDuration { LENGTH_INDEFINITE }

    private static final int TRANSITION_TIME = 300;   // ms
    private final ImageView mImage;
    private final TextView mText;
    int mMarginHorizontal, mMarginVertical;

    private Snackbar(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        mImage = new ImageView(context);
        mText = new TextView(context);
        mText.setPadding(20, 20, 20, 20);
        mText.setTextColor(Color.WHITE);   // on the dark bar
        addView(mImage);
        addView(mText);
    }

    public static Snackbar with(Context context) {
        return new Snackbar(context);
    }

    /**
     * Replaces the title; the new one slides in from the right when forward, else from the left.
     */
    public Snackbar text(String text, boolean forward) {
        mText.setText(text);
        mText.setTranslationX(forward ? mText.getWidth() : -mText.getWidth());
        mText.animate().translationX(0).setDuration(TRANSITION_TIME).start();
        return this;
    }

    /**
     * Shows the icon to; with an icon from, it cross-fades from that one.
     */
    public Snackbar setImage(Drawable from, Drawable to) {
        if (from == null) {
            mImage.setImageDrawable(to);
        } else {
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{from, to});
            mImage.setImageDrawable(transition);
            transition.startTransition(TRANSITION_TIME);
        }
        return this;
    }

    public Snackbar margin(int horizontal, int vertical) {
        mMarginHorizontal = horizontal;
        mMarginVertical = vertical;
        return this;
    }

    public Snackbar backgroundDrawable(int resId) {
        setBackgroundResource(resId);
        return this;
    }

    /** The bar stays until it is dismissed: LENGTH_INDEFINITE is the only length. */
    public Snackbar duration(SnackbarDuration duration) {
        return this;
    }

    /** A bar is never swiped away here, so only false is taken. */
    public Snackbar swipeToDismiss(boolean swipeToDismiss) {
        return this;
    }

    public boolean isShowing() {
        return getParent() != null;
    }
}

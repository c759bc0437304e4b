// Stand-in for the com.nispok:snackbar library's SnackbarManager as the app's fork had it: shows
// one Snackbar at a time at the bottom of a given RelativeLayout. Only the members
// UserPictureFragment calls.
package com.nispok.snackbar;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SnackbarManager {

    private static Snackbar mCurrent;

    /** Shows the bar at the bottom of parent, in place of the one shown before. */
    public void show(Snackbar snackbar, ViewGroup parent) {
        dismiss();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(snackbar.mMarginHorizontal, snackbar.mMarginVertical,
                snackbar.mMarginHorizontal, snackbar.mMarginVertical);
        parent.addView(snackbar, params);
        mCurrent = snackbar;
    }

    public static void dismiss() {
        if (mCurrent != null && mCurrent.getParent() != null)
            ((ViewGroup) mCurrent.getParent()).removeView(mCurrent);
        mCurrent = null;
    }
}

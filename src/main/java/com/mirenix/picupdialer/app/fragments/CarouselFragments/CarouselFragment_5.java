/*
 * Shows the fifth carousel slide and alternates its image between two drawables with a 500 ms
 * cross-fade while the fragment is resumed. onCreateView sets the index to the first drawable.
 * onResume starts a runnable that fades from the current drawable to the other, advances the index
 * with wrap-around and reposts itself every 2500 ms. onPause removes the pending post. With two
 * entries, the index simply toggles between 0 and 1.
 */
package com.mirenix.picupdialer.app.fragments.CarouselFragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirenix.picupdialer.R;

public class CarouselFragment_5 extends Fragment {

    private Activity mActivity;
    private ImageView charsPic;

    private Handler swapPicHandler;
    private Runnable swapCharsPicsRunnable;

    /**
     * Index into charsPics of the drawable the next fade starts from; it stays at 0 or 1.
     */
    private int currentPicNumber;

    private static final int[] charsPics = {R.drawable.style_a, R.drawable.style_b};
    private static final int SWAP_CHARS_DELAY = 2500;
    private static final int SWAP_CHARS_ANIMATION_DURATION = 500;
    private static final String TAG = "CarouselFragment_5";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.carousel_layout_5, container, false);

        charsPic = (ImageView)rootView.findViewById(R.id.charsPic);
        currentPicNumber = 0;

        return rootView;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.v(TAG, "onResume called");

        swapPicHandler = new Handler();
        swapCharsPicsRunnable = new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "swapCowPicsRunnable called");

                // Example: at index 1 the next value is 2, which equals the length and wraps to 0,
                // so the fade goes from style_b back to style_a.
                int nextPicLocation = currentPicNumber + 1;

                if(nextPicLocation == charsPics.length){
                    nextPicLocation = 0;
                }

                Drawable fromDrawable = getResources().getDrawable(charsPics[currentPicNumber]);
                Drawable toDrawable = getResources().getDrawable(charsPics[nextPicLocation]);

                Drawable[] frames = {fromDrawable, toDrawable};

                // A fresh two-layer TransitionDrawable is built on each run and opens on the
                // drawable the previous run faded to, so there is no visible jump.
                TransitionDrawable transitionDrawable = new TransitionDrawable(frames);

                charsPic.setImageDrawable(transitionDrawable);

                transitionDrawable.startTransition(SWAP_CHARS_ANIMATION_DURATION);

                // This increment repeats the wrap logic above, so afterwards currentPicNumber
                // equals nextPicLocation.
                currentPicNumber++;

                if(currentPicNumber == charsPics.length){
                    currentPicNumber = 0;
                }

                // The self-repost keeps the loop going, with each run starting 2500 ms after the
                // previous one.
                swapPicHandler.postDelayed(swapCharsPicsRunnable, SWAP_CHARS_DELAY);
            }
        };
        swapPicHandler.postDelayed(swapCharsPicsRunnable, SWAP_CHARS_DELAY);
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.v(TAG, "onPause called");
        // Removing the runnable held in the field stops the loop. onResume replaces both the
        // handler and the runnable, so the one removed is the one last posted.
        if (swapPicHandler != null) {
            swapPicHandler.removeCallbacks(swapCharsPicsRunnable);
        }
    }
}

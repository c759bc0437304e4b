/*
 * Shows the second carousel slide and, while the fragment is resumed, crossfades one image through
 * a fixed cycle of three pictures. onResume builds a Handler and a self-reposting runnable that
 * every 2.5 seconds fades from the current picture to the next over half a second. onPause removes
 * that runnable, which stops the loop. currentPicNumber holds the position in the cycle and is
 * reset only when the view is recreated, so a pause and resume carries on from the same picture.
 */
package com.mirenix.picupdialer.app.fragments.CarouselFragments;

import android.app.Activity;
import android.graphics.Typeface;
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
import android.widget.TextView;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.util.CustomFontsLoader;

public class CarouselFragment_2 extends Fragment {

    private TextView slideText;
    private Typeface roboto;
    private Activity mActivity;
    private ImageView cowPic;

    private int currentPicNumber;

    /**
     * This sets the order of the cycle. Both index computations wrap at its length, so adding or
     * removing entries needs no other change.
     */
    private static final int[] cowPics = {R.drawable.selfie_c, R.drawable.selfie_b, R.drawable.selfie_a};
    private static final int SWAP_COW_DELAY = 2500;
    private static final int SWAP_COW_ANIMATION_DURATION = 500;
    private static final String TAG = "CarouselFragment_2";

    private Handler swapCowHandler;
    private Runnable swapCowPicsRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.carousel_layout_2, container, false);

        slideText = (TextView)rootView.findViewById(R.id.slide_text);
        cowPic = (ImageView)rootView.findViewById(R.id.cowPic);
        currentPicNumber = 0;

        Log.v(TAG, "onCreateView called");

        roboto = CustomFontsLoader.getTypeface(mActivity, CustomFontsLoader.ROBOTO);
        slideText.setTypeface(roboto);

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

        // A fresh handler and runnable are made on every resume. onPause removes through these
        // same fields, so it cancels the pair from the latest resume.
        swapCowHandler = new Handler();
        swapCowPicsRunnable = new Runnable() {
            @Override
            public void run() {

                Log.v(TAG, "swapCowPicsRunnable called");

                // Wraps past the last entry: with three pictures and currentPicNumber 2, the next
                // location is 0, so the crossfade goes from selfie_a back to selfie_c.
                int nextPicLocation = currentPicNumber + 1;

                if(nextPicLocation == cowPics.length){
                    nextPicLocation = 0;
                }

                Drawable fromDrawable = getResources().getDrawable(cowPics[currentPicNumber]);
                Drawable toDrawable = getResources().getDrawable(cowPics[nextPicLocation]);

                Drawable[] frames = {fromDrawable, toDrawable};

                // The transition starts on its first layer and blends into the second, so the view
                // shows the current picture at first and the next one once the 500 ms transition
                // ends.
                TransitionDrawable transitionDrawable = new TransitionDrawable(frames);

                cowPic.setImageDrawable(transitionDrawable);

                transitionDrawable.startTransition(SWAP_COW_ANIMATION_DURATION);

                currentPicNumber++;

                if(currentPicNumber == cowPics.length){
                    currentPicNumber = 0;
                }

                // Reposting here keeps the loop alive. The delay counts from this tick, so the 500
                // ms fade fits inside each 2500 ms interval.
                swapCowHandler.postDelayed(swapCowPicsRunnable, SWAP_COW_DELAY);
            }
        };
        swapCowHandler.postDelayed(swapCowPicsRunnable, SWAP_COW_DELAY);
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.v(TAG, "onPause called");
        if (swapCowHandler != null) {
            swapCowHandler.removeCallbacks(swapCowPicsRunnable);
        }
    }
}

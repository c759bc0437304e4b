/*
 * Shows the third carousel slide, where one line of text rotates through three string resources
 * while the fragment is resumed. onResume starts a self-reposting runnable on a new Handler. Every
 * 2.5 seconds it slides the current text out to the right, swaps in the next string when that
 * animation ends, and slides the new text back in from the left. onPause removes the runnable,
 * which stops the loop. Only the explanation text gets the Roboto typeface; the rotating text
 * keeps the font from its layout.
 */
package com.mirenix.picupdialer.app.fragments.CarouselFragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.util.CustomFontsLoader;
import com.mirenix.picupdialer.utils.Utils;

public class CarouselFragment_3 extends Fragment {
    private static final int[] slidingTexts = {R.string.intro_slide_3_text_1, R.string.intro_slide_3_text_2, R.string.intro_slide_3_text_3};
    private static final int SWAP_TEXT_DELAY = 2500;
    private static final int SWAP_TEXT_ANIMATION_DURATION = 250;
    private static final String TAG = "CarouselFragment_3";

    private TextView slidingText;
    private TextView explanationTextView;
    private Typeface roboto;
    private Activity mActivity;
    private int currentTextNumber;
    /**
     * Kept as a field because the listener reads it later, when the fade-out ends. It is not
     * changed again until the next tick, 2500 ms later, well after the 250 ms fade-out has
     * finished.
     */
    private int nextTextLocation;

    private Handler swapTextHandler;
    private Runnable swapTextRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.carousel_layout_3, container, false);

        explanationTextView = (TextView) rootView.findViewById(R.id.explanationText);
        slidingText = (TextView) rootView.findViewById(R.id.slidingText);

        roboto = CustomFontsLoader.getTypeface(mActivity, CustomFontsLoader.ROBOTO);
        explanationTextView.setTypeface(roboto);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onPause(){
        super.onPause();
        if (swapTextHandler != null) {
            swapTextHandler.removeCallbacks(swapTextRunnable);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        swapTextHandler = new Handler();
        swapTextRunnable = new Runnable() {
            @Override
            public void run() {

                // currentTextNumber starts at 0 and is changed only by this runnable, so the first
                // swap shows the second string. From index 2, the next location wraps to 0.
                nextTextLocation = currentTextNumber + 1;

                if(nextTextLocation == slidingTexts.length){
                    nextTextLocation = 0;
                }

                YoYo.with(Techniques.FadeOutRight).duration(SWAP_TEXT_ANIMATION_DURATION).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The swap happens after the fade-out, so the text changes while it is out
                        // of view. A failure here, such as a resource lookup once the fragment is
                        // detached, is caught and logged through Utils.LogTheError with the line
                        // number of the top stack frame, rather than thrown from the animation
                        // callback.
                        try{
                            slidingText.setText(getResources().getString(slidingTexts[nextTextLocation]));
                            YoYo.with(Techniques.FadeInLeft).duration(SWAP_TEXT_ANIMATION_DURATION).playOn(slidingText);
                        }
                        catch(Exception ex){
                            Utils.LogTheError(getActivity(), TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(slidingText);

                // The index advances as soon as the fade-out starts, before it ends, which is why
                // the listener reads nextTextLocation instead.
                currentTextNumber++;

                if(currentTextNumber == slidingTexts.length){
                    currentTextNumber = 0;
                }

                swapTextHandler.postDelayed(swapTextRunnable, SWAP_TEXT_DELAY);
            }
        };
        swapTextHandler.postDelayed(swapTextRunnable, SWAP_TEXT_DELAY);
    }
}

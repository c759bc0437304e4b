/*
 * Builds the first carousel slide: inflates its layout, gives the slide text the Roboto typeface
 * from CustomFontsLoader, and makes two images pop in one after the other. The fragment lifecycle
 * runs onAttach before onCreateView, so the activity stored there is ready for the font lookup.
 * Both pop-ins are scheduled when the view is created, and each one runs through showBubble.
 */
package com.mirenix.picupdialer.app.fragments.CarouselFragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.util.CustomFontsLoader;

public class CarouselFragment_1 extends Fragment {

    private TextView slideText;
    private Typeface roboto;
    private ImageView helloPic;
    private Activity mActivity;
    private ImageView cowBubble;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.carousel_layout_1, container, false);

        helloPic = (ImageView) rootView.findViewById(R.id.helloPic);
        cowBubble = (ImageView) rootView.findViewById(R.id.cowBubble);
        slideText = (TextView)rootView.findViewById(R.id.slide_text);

        roboto = CustomFontsLoader.getTypeface(mActivity, CustomFontsLoader.ROBOTO);
        slideText.setTypeface(roboto);

        // A Handler created here is bound to the main thread's looper, so its runnables may touch
        // views. The delays count from view creation, so helloPic appears after one second and
        // cowBubble two seconds later, at three seconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showBubble(helloPic);
            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showBubble(cowBubble);
            }
        }, 3000);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Makes the image visible, then scales it from nothing to full size on both axes while fading
     * alpha from 0 to 1. All three animations run together in one 500 ms set.
     */
    public void showBubble(ImageView bubbleImageView) {

        bubbleImageView.setVisibility(View.VISIBLE);

        ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(bubbleImageView, "scaleY", 0f, 1f);
        ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(bubbleImageView, "scaleX", 0f, 1f);

        ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(bubbleImageView, "alpha", 0f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        // The overshoot interpolator carries the values briefly past their end before settling
        // back, which gives the pop.
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.setDuration(500);
        animatorSet.playTogether(scaleYAnimation, fadeInAnimation, scaleXAnimation);
        animatorSet.start();
    }

}

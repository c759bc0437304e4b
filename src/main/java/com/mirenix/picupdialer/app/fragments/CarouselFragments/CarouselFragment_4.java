/*
 * Animates the fourth carousel slide: two note images keep floating upward while they fade in and
 * out. Each note has its own loop, with a random duration and a randomly chosen picture on every
 * pass. onCreateView hides both notes and records a starting offset. onResume starts the two loops
 * after 500 and 700 ms so they are staggered, and onPause removes both runnables. Each tick calls
 * playMusicAnimation, then reposts itself just after that animation ends.
 */
package com.mirenix.picupdialer.app.fragments.CarouselFragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirenix.picupdialer.R;

import java.util.Random;

public class CarouselFragment_4 extends Fragment {
    private Activity mActivity;
    private ImageView musicalNoteA;
    private ImageView musicalNoteB;
    private TextView explanationTextView;
    private Typeface roboto;

    /**
     * Read from note A right after inflation, before any layout pass, and used for both notes as
     * the starting translationY. That value is an offset from each view's laid-out position, not a
     * screen coordinate.
     */
    private int musicalNoteInitialY;

    private static final int[] musicNoteOptions = {R.drawable.note_a, R.drawable.note_b};
    /**
     * Candidate durations in milliseconds for one float of a note. Each tick picks one at random,
     * separately for each note.
     */
    private static final int[] durationOptions = {1500, 2000, 2250, 2500, 3000};


    private Handler musicNoteA_Handler;
    private Runnable musicNoteA_Runnable;

    private Handler musicNoteB_Handler;
    private Runnable musicNoteB_Runnable;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.carousel_layout_4, container, false);

        musicalNoteA = (ImageView) rootView.findViewById(R.id.musicalNote_1);
        musicalNoteA.setAlpha(0f);

        musicalNoteB = (ImageView) rootView.findViewById(R.id.musicalNote_2);
        musicalNoteB.setAlpha(0f);

        musicalNoteInitialY = (int)musicalNoteA.getY();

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
        musicNoteA_Handler = new Handler();
        musicNoteA_Runnable = new Runnable() {
            @Override
            public void run() {
                Random randDuration = new Random();
                int selectedDuration = durationOptions[randDuration.nextInt(durationOptions.length)];
                playMusicAnimation(true,musicalNoteA, selectedDuration);
                // Reposting after the chosen duration plus 100 ms lets the current float and fade
                // finish before the next one begins. With 2250, the next tick comes at 2350 ms.
                musicNoteA_Handler.postDelayed(musicNoteA_Runnable, selectedDuration + 100);
            }
        };

        musicNoteB_Handler = new Handler();
        musicNoteB_Runnable = new Runnable() {
            @Override
            public void run() {
                Random randDuration = new Random();
                int selectedDuration = durationOptions[randDuration.nextInt(durationOptions.length)];
                playMusicAnimation(true,musicalNoteB, selectedDuration);
                musicNoteB_Handler.postDelayed(musicNoteB_Runnable, selectedDuration + 100);
            }
        };

        musicNoteA_Handler.postDelayed(musicNoteA_Runnable, 500);
        musicNoteB_Handler.postDelayed(musicNoteB_Runnable, 700);
    }

    @Override
    public void onPause(){
        super.onPause();
        if (musicNoteA_Handler != null) {
            musicNoteA_Handler.removeCallbacks(musicNoteA_Runnable);
        }

        if (musicNoteB_Handler != null) {
            musicNoteB_Handler.removeCallbacks(musicNoteB_Runnable);
        }
    }

    /**
     * The rise and the two fades together last the given duration. translationY moves 200 pixels
     * upward over the full time, while the fade-in takes the first half and the fade-out the
     * second. With 3000 ms, the note rises for 3000 ms, appears over 1500 ms and disappears over
     * the next 1500 ms. When picResources is true, the picture is first replaced by a random
     * choice from musicNoteOptions.
     */
    public void playMusicAnimation(boolean picResources, final ImageView musicalNote, final int duration){
        if(picResources){
            Random randPicResources = new Random();
            int selectedLocation = randPicResources.nextInt(musicNoteOptions.length);
            musicalNote.setImageDrawable(getResources().getDrawable(musicNoteOptions[selectedLocation]));
        }

        // Lowering translationY moves the view up the screen.
        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(musicalNote, "translationY", musicalNoteInitialY, musicalNoteInitialY - 200);
        translationAnim.setDuration(duration);
        translationAnim.start();

        ObjectAnimator alphaAnimShow = ObjectAnimator.ofFloat(musicalNote, "alpha", 0f, 1f);
        // Fade the note back out once it has fully appeared
        alphaAnimShow.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ObjectAnimator alphaAnimHide = ObjectAnimator.ofFloat(musicalNote, "alpha", 1f, 0f);
                // This uses the same half-length as the fade-in, so the note is fully transparent
                // again just as the upward motion ends.
                alphaAnimHide.setDuration(duration / 2);
                alphaAnimHide.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        alphaAnimShow.setDuration(duration / 2);
        alphaAnimShow.start();


    }
}

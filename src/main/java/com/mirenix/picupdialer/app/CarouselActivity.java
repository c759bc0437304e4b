/*
 * Runs a six-slide intro carousel on AppIntro and registers itself as the intro callback handler.
 * A flag read from the launching intent decides whether skipping on the last slide opens
 * MainActivity or just closes the carousel. Skipping on an earlier slide jumps to the last one
 * instead. Done returns RESULT_OK with the last slide's invite-all choice.
 */
package com.mirenix.picupdialer.app;

import android.content.Intent;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.fragments.CarouselFragments.CarouselFragment_1;
import com.mirenix.picupdialer.app.fragments.CarouselFragments.CarouselFragment_2;
import com.mirenix.picupdialer.app.fragments.CarouselFragments.CarouselFragment_3;
import com.mirenix.picupdialer.app.fragments.CarouselFragments.CarouselFragment_4;
import com.mirenix.picupdialer.app.fragments.CarouselFragments.CarouselFragment_5;
import com.mirenix.picupdialer.app.fragments.CarouselFragments.CarouselFragment_6;
import com.mirenix.picupdialer.utils.MixPanel;

public class CarouselActivity extends AppIntro implements AppIntro.IntroCallbacks {

    static final String TAG = "Intro screen";

    private CarouselFragment_6 mSlide6;
    /**
     * Stays false unless the launching intent carries extra_from_registration set to true; init
     * reads it and loadMainActivity passes it on to MainActivity.
     */
    private boolean mFrom_registration = false;

    @Override
    public void init(Bundle bundle) {
        this.SetCallbackHandle(this);

        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

        Intent in = getIntent();
        Bundle extras = in.getExtras();
        if (extras != null)
            mFrom_registration = extras.getBoolean("extra_from_registration", false);


        CarouselFragment_1 slide1 = new CarouselFragment_1();
        addSlide(slide1);

        CarouselFragment_2 slide2 = new CarouselFragment_2();
        addSlide(slide2);

        CarouselFragment_3 slide3 = new CarouselFragment_3();
        addSlide(slide3);

        CarouselFragment_4 slide4 = new CarouselFragment_4();
        addSlide(slide4);

        CarouselFragment_5 slide5 = new CarouselFragment_5();
        addSlide(slide5);

        // Kept in a field because onDonePressed reads its invite-all checkbox after init has
        // returned.
        mSlide6 = new CarouselFragment_6();
        addSlide(mSlide6);

        showSkipButton(false);
        useNextButtonAsText(true);
    }


    @Override
    public void onSkipPressed() {
        int currentPage = getPager().getCurrentItem();
        // On the last page (index slidesNumber - 1) skip leaves the carousel. On an earlier page,
        // such as page 2, it jumps to the last slide and logs the page it was skipped from.
        if (currentPage == slidesNumber - 1)
            loadMainActivity();
        else {
            moveToSlide(slidesNumber - 1);
            MixPanel.Track("Carousel Screen - skipped in page " + currentPage);
        }
    }

    @Override
    public void onDonePressed() {
        MixPanel.Track("Invite by SMS");
        Intent i = new Intent();
        i.putExtra("extra_invite_all_contacts", mSlide6.isInviteAllChecked());
        setResult(RESULT_OK, i);
        finish();
    }


    public void loadMainActivity(){
        // Without the registration flag no activity is started, so finishing returns to the screen
        // that launched the carousel.
        if (mFrom_registration) {
            Intent in = new Intent(this, MainActivity.class);
            in.putExtra("extra_from_registration", mFrom_registration);
            startActivity(in);
        }
        finish();
    }


    @Override
    public void OnSkipClick(int currentPage) {}

}

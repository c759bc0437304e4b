// Stand-in for the AppIntro library (com.github.paolorotolo:appintro) as the app's fork of it had it:
// an intro screen that pages through the added slides, with skip, next and done buttons. Only the
// members CarouselActivity calls; written for this app, not taken from the library.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends FragmentActivity {

    public interface IntroCallbacks {
        void OnSkipClick(int currentPage);
    }

    protected int slidesNumber;
    private final List<Fragment> fragments = new ArrayList<>();
    private ViewPager pager;
    private Button skip, next, done;
    private IntroCallbacks callbacks;
    private boolean skipShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        skip = addButton(bar, "Skip");
        next = addButton(bar, "\u203A");
        done = addButton(bar, "Done");
        root.addView(bar);
        setContentView(root);

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null)
                    callbacks.OnSkipClick(pager.getCurrentItem());
                onSkipPressed();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed();
            }
        });

        init(savedInstanceState);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });
        updateButtons();
    }

    private Button addButton(LinearLayout bar, String text) {
        Button b = new Button(this);
        b.setText(text);
        bar.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return b;
    }

    // Next on every slide but the last, done on the last; skip where shown.
    private void updateButtons() {
        boolean last = pager.getCurrentItem() == slidesNumber - 1;
        next.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        done.setVisibility(last ? View.VISIBLE : View.GONE);
        skip.setVisibility(skipShown ? View.VISIBLE : View.INVISIBLE);
    }

    public abstract void init(Bundle savedInstanceState);

    public abstract void onSkipPressed();

    public abstract void onDonePressed();

    public void addSlide(Fragment fragment) {
        fragments.add(fragment);
        slidesNumber = fragments.size();
        if (pager.getAdapter() != null)
            pager.getAdapter().notifyDataSetChanged();
    }

    public void SetCallbackHandle(IntroCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void showSkipButton(boolean show) {
        skipShown = show;
        updateButtons();
    }

    public void useNextButtonAsText(boolean asText) {
        next.setText(asText ? "Next" : "\u203A");
    }

    public ViewPager getPager() {
        return pager;
    }

    public void moveToSlide(int position) {
        pager.setCurrentItem(position);
    }
}

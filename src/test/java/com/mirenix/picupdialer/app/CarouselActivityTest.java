/*
 * Checks the intro carousel end to end: pressing Next five times reaches page index 5, then
 * ticking the invite box and pressing Done must finish the activity with RESULT_OK and the invite
 * flag set to true.
 */
package com.mirenix.picupdialer.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mirenix.picupdialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarouselActivityTest {

    /**
     * Searches the view tree depth first and returns the first Button whose text equals text
     * exactly, or null, in which case the caller's click throws.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText()))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void slidesPageWithNextAndDoneReturnsTheInviteFlag() {
        CarouselActivity intro = Robolectric.buildActivity(CarouselActivity.class).setup().get();
        View root = intro.getWindow().getDecorView();
        for (int i = 0; i < 5; i++) {
            button(root, "Next").performClick();
            // The looper is run after each press so the page change has happened before the next
            // button is looked up.
            ShadowLooper.idleMainLooper();
        }
        assertEquals(5, intro.getPager().getCurrentItem());

        intro.findViewById(R.id.inviteAllCheckBox).performClick();
        button(root, "Done").performClick();

        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(shadowOf(intro).getResultIntent().getBooleanExtra("extra_invite_all_contacts", false));
    }
}

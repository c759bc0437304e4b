/*
 * Checks that clicking position 3 of the skin list finishes with RESULT_OK and that position under
 * the SkinColor extra. The list is measured and laid out first so the row view exists.
 */
package com.mirenix.picupdialer.app;

import android.app.Activity;
import android.widget.ListView;

import com.mirenix.picupdialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickSkinActivityTest {

    @Test
    public void tappedSkinIsReturnedUnderSkinColor() {
        PickSkinActivity picker = Robolectric.buildActivity(PickSkinActivity.class).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.skinsListView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);

        // performItemClick calls the list's item-click listener with position 3 and id 3.
        list.performItemClick(list.getChildAt(3), 3, 3);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(3, shadowOf(picker).getResultIntent().getIntExtra("SkinColor", -1));
    }
}

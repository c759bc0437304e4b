/*
 * Robolectric tests for the menu screen. Each test clicks a row's first child and checks what the
 * activity then does: the intent it starts, the intent it starts for a result, or the result it
 * sets for its caller. A fresh activity and its shadow are built before each test. tap() pops the
 * next started intent, so each tapped row is expected to start one activity; a row that started
 * none would hand back null. The second test feeds picker results back through receiveResult. It
 * then checks that they are passed on in the menu's own result, saved to preferences and painted
 * onto the background.
 */
package com.mirenix.picupdialer.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.util.SkinsHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private MenuActivity menu;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its layout exists and
        // rows can be clicked.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        shadow = shadowOf(menu);
    }

    /**
     * Clicks the first child of the row's ViewGroup and returns the next intent started with
     * startActivity, or null if none is queued.
     */
    private Intent tap(int rowId) {
        ((ViewGroup) menu.findViewById(rowId)).getChildAt(0).performClick();
        return shadow.getNextStartedActivity();
    }

    @Test
    public void eachRowOpensItsScreenOrSendsItsIntent() {
        assertEquals(SettingsActivity.class.getName(), tap(R.id.openSettings).getComponent().getClassName());
        assertEquals(CarouselActivity.class.getName(), tap(R.id.rewatchIntro).getComponent().getClassName());
        // Rows that open the same fragment host differ only in this int extra. The default of -1
        // makes a missing extra fail rather than match 0.
        assertEquals(2, tap(R.id.setAsDefaultDialer).getIntExtra("fragmentDisplayActivityExtra", -1));
        assertEquals(1, tap(R.id.inviteFriends).getIntExtra("fragmentDisplayActivityExtra", -1));
        Intent facebook = tap(R.id.shareWithFacebook);
        assertEquals(FragmentDisplayActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals(0, facebook.getIntExtra("fragmentDisplayActivityExtra", -1));
        assertArrayEquals(new String[]{"feedback@mail.example"}, tap(R.id.sendFeedback).getStringArrayExtra(Intent.EXTRA_EMAIL));

        // One activity is registered for plain-text ACTION_SEND, so the share row has a target to
        // resolve. The row's chooser carries the real share intent under EXTRA_INTENT.
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "Share";
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsapp);
        Intent chooser = tap(R.id.sharePicUp);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        // Only the end of the shared text is compared with the store link string, so the message
        // before it can change freely.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(menu.getString(R.string.app_play_url_share)));

        ((ViewGroup) menu.findViewById(R.id.skinScreen)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult skin = shadow.getNextStartedActivityForResult();
        assertEquals(PickSkinActivity.class.getName(), skin.intent.getComponent().getClassName());
        ((ViewGroup) menu.findViewById(R.id.ringtoneScreen)).getChildAt(0).performClick();
        assertEquals(PickRingtoneActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

        ((ViewGroup) menu.findViewById(R.id.tipsAndFaq)).getChildAt(0).performClick();
        // The tips row ends the menu and reports through its result intent with EXTRA_INTRO true.
        // The false default keeps a missing extra from passing.
        assertTrue(menu.isFinishing());
        assertTrue(shadow.getResultIntent().getBooleanExtra(MenuActivity.EXTRA_INTRO, false));
    }

    @Test
    public void pickedRingtoneAndSkinReachTheCallerAndTheSkinIsSavedAndRepainted() {
        ((ViewGroup) menu.findViewById(R.id.ringtoneScreen)).getChildAt(0).performClick();
        // receiveResult is given the exact intent the menu started, which Robolectric uses to find
        // the request the result belongs to.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PickRingtoneActivity.EXTRA_RINGTONE_ID, R.raw._05_all_about_bass));
        // The ringtone id is forwarded under MenuActivity's own key, not the picker's, so the
        // caller needs only the menu's constants.
        assertEquals(R.raw._05_all_about_bass, shadow.getResultIntent().getIntExtra(MenuActivity.EXTRA_RINGTONE_ID, -1));

        ((ViewGroup) menu.findViewById(R.id.skinScreen)).getChildAt(0).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PickSkinActivity.EXTRA_SKIN_COLOR, 2));

        // The picked skin index is persisted as profile_skin_color in the PicUpPreferences file.
        assertEquals(2, menu.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE).getInt("profile_skin_color", -1));
        // The expected colour is rebuilt with SkinsHandler for skin 2 and the same alpha string.
        // The check therefore follows palette changes instead of pinning one colour.
        SkinsHandler skin = new SkinsHandler(menu, 2, false);
        assertEquals(skin.getTransparentColor("BF", skin.getCurrentLightColor()),
                ((ColorDrawable) menu.findViewById(R.id.background).getBackground()).getColor());
        assertEquals(2, shadow.getResultIntent().getIntExtra(MenuActivity.SKIN_COLOR, -1));
    }
}

package com.mirenix.picupdialer.app;

import android.content.Context;
import android.content.Intent;

import com.mirenix.picupdialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentDisplayActivityTest {

    private FragmentDisplayActivity open(int whatToDisplay) {
        return Robolectric.buildActivity(FragmentDisplayActivity.class,
                new Intent().putExtra("fragmentDisplayActivityExtra", whatToDisplay)).setup().get();
    }

    @Test
    public void facebookWhatsappAndDefaultDialerScreensDoTheirJobs() {
        FragmentDisplayActivity facebook = open(0);
        facebook.findViewById(R.id.inviteText).performClick();
        Intent share = shadowOf(facebook).getNextStartedActivity();
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals(facebook.getString(R.string.fb_share_url), share.getStringExtra(Intent.EXTRA_TEXT));

        FragmentDisplayActivity whatsapp = open(3);
        whatsapp.findViewById(R.id.inviteText).performClick();
        share = shadowOf(whatsapp).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(whatsapp.getString(R.string.app_play_url_share)));

        FragmentDisplayActivity dialer = open(2);
        dialer.findViewById(R.id.setAsDefaultDialerCheckBox).performClick();
        assertTrue(dialer.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE).getBoolean("setAsDefaultDialer", false));
    }
}

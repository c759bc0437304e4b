/*
 * Opens FragmentDisplayActivity with an integer extra that picks the screen and checks what each
 * does: 0 and 3 start a share intent for a fixed package with share text from resources, 2 stores
 * the default-dialer choice in preferences, and 1 sends SMS invites for the ticked contacts.
 */
package com.mirenix.picupdialer.app;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentDisplayActivityTest {
    /**
     * Read from the system property picup.sms; the test looks for the invited number in what
     * StandIns.request returns for this address.
     */
    private static final String GATEWAY = System.getProperty("picup.sms");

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

    @Test
    public void smsInviteTextsTheTickedContactsThroughTheGateway() throws Exception {
        StandIns.start();
        PhoneBook.setUp();
        PhoneBook.addContact(1, "Avi", "054-111-2225");
        PhoneBook.addContact(2, "Dana", "054-111-2226");
        Context context = RuntimeEnvironment.getApplication();
        // With the SIM country set to il, the contact 054-111-2226 is expected as +972541112226:
        // the leading 0 is dropped and the 972 prefix added.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("il");
        // Clears any SMS user list left in the GlobalObject singleton by earlier code in the same
        // process.
        GlobalObject.getInstance().setSmsUserList(null);

        FragmentDisplayActivity invite = open(1);
        ListView contacts = (ListView) invite.findViewById(R.id.contactsList);
        // A ListView only creates its row views once measured and laid out, so without this
        // getChildAt(1) would return null.
        contacts.measure(0, 0);
        contacts.layout(0, 0, 480, 1000);
        // Only position 1, the second contact, is ticked, so only its number may appear and the
        // first must not.
        contacts.performItemClick(contacts.getChildAt(1), 1, 1);
        invite.findViewById(R.id.sendInvites).performClick();

        assertTrue(invite.isFinishing());
        // The activity is already finishing when the check runs, so the check is first passed to
        // idleUntil and then asserted.
        StandIns.idleUntil(() -> StandIns.request(GATEWAY, null).contains("+972541112226"));
        assertTrue(StandIns.request(GATEWAY, null).contains("+972541112226"));
        assertFalse(StandIns.request(GATEWAY, null).contains("+972541112225"));
    }
}

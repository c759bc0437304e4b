/*
 * Checks that SmsSender posts invite numbers to the SMS gateway at the URL the build passes in
 * picup.sms, normalised by the SIM country, and that one invalid number sends nothing at all. The
 * gateway's contents are read back with a plain GET to the same URL, and its body is expected to
 * include earlier posts.
 */
package com.mirenix.picupdialer.app.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.mirenix.picupdialer.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsSenderTest {

    /**
     * StandIns.start reads the same property, so the gateway and the sender use the same port.
     */
    private static final String GATEWAY = System.getProperty("picup.sms");
    private SmsSender sender;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("il");
        sender = new SmsSender(context);
    }

    @Test
    public void invitesGoToTheGatewayInInternationalForm() throws Exception {
        // Dashes, spaces, brackets and dots are dropped. With SIM country il, the 054 numbers
        // replace their leading zero with +972, and the UK number keeps its own code.
        assertTrue(sender.sendPostRequest(Arrays.asList("054-111-2223", "+44 20 7946 0958", "(054) 111.2224")));

        assertTrue(StandIns.request(GATEWAY, null).contains("\"+972541112223\",\"+442079460958\",\"+972541112224\""));
    }

    @Test
    public void withoutAKnownSimCountryNumbersStayAsDialled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty ISO leaves no country to normalise by, so the number only loses its dashes. A
        // number already in + form comes back unchanged from parseNumberToCallLog.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("");

        assertTrue(sender.sendPostRequest(Arrays.asList("054-111-2225")));

        assertTrue(StandIns.request(GATEWAY, null).contains("[\"0541112225\"]"));
        assertEquals("+972541112225", SmsSender.parseNumberToCallLog(context, "+972541112225"));
    }

    @Test
    public void anInvalidNumberStopsTheWholeInvite() throws Exception {
        // The body is captured before the call so the test can show afterwards that nothing was
        // added, not even the valid first number.
        String before = StandIns.request(GATEWAY, null);

        assertFalse(sender.sendPostRequest(Arrays.asList("0541112224", "12")));

        assertEquals(before, StandIns.request(GATEWAY, null));
    }
}

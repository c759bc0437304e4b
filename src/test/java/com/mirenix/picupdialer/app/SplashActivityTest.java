/*
 * Walks first-run registration to the main screen, then a second start. The test enters a name and
 * phone, clicks register, waits for the intro carousel to be started for a result, and polls the
 * backend until the number reads as registered. It then returns the intro with invite-all set and
 * waits until an invite SMS naming the one phonebook contact is recorded. A second SplashActivity,
 * with a profile text saved, goes to MainActivity, which must show that text outside edit mode.
 */
package com.mirenix.picupdialer.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.constant.NetworkConstants;
import com.mirenix.picupdialer.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.net.URL;
import java.util.concurrent.Callable;

import static com.mirenix.picupdialer.stubs.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** The backend's answer whether the number (last 9 digits) is a registered PicUp user. */
    private static String registered(String number) throws Exception {
        // Posts a JSON list holding the one number. The answer comes back in a response header
        // named after that number, e.g. registered("501234567") reads header 501234567, and null
        // means no such header.
        HttpURLConnection connection = (HttpURLConnection) new URL(NetworkConstants.SERVER_URL + "/IsMultiNumberRegistered").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("{\"phoneNumbers\":[\"" + number + "\"]}").getBytes("UTF-8"));
        return connection.getHeaderField(number);
    }

    @Test
    public void firstStartRegistersAndShowsTheIntroThenTheMainScreen_invitesTheContacts_secondStartGoesToTheMainScreenNotInEdit() throws Exception {
        StandIns.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.registrationName)).setText("Dana");
        ((EditText) splash.findViewById(R.id.registrationPhone)).setText("+972501234567");
        // The phone is saved as typed, in international form, but is checked on the server by its
        // last 9 digits, 501234567.
        splash.findViewById(R.id.registrationButton).performClick();

        final ShadowActivity shadow = shadowOf(splash);
        // The carousel is not started at once, so the test polls. peek leaves the intent queued
        // for the get that follows.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadow.peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult intro = shadow.getNextStartedActivityForResult();
        assertEquals(CarouselActivity.class.getName(), intro.intent.getComponent().getClassName());
        assertTrue(intro.intent.getBooleanExtra("extra_from_registration", false));
        assertEquals("+972501234567", splash.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE).getString("phone_number", ""));
        // Registration on the server is also polled, until the backend answers Yes for the number.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Yes".equals(registered("501234567"));
            }
        });
        assertEquals("Yes", registered("501234567"));

        // The phonebook is set up only now, with one contact whose number the invite must reach.
        PhoneBook.setUp();
        PhoneBook.addContact(1, "Avi", "+972521112233");
        // The intro returns with invite-all set, and the splash then starts MainActivity and
        // finishes.
        shadow.receiveResult(intro.intent, Activity.RESULT_OK, new Intent().putExtra("extra_invite_all_contacts", true));
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The response read from the URL in the picup.sms system property must contain the
        // contact's number.
        Callable<Boolean> invited = new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return StandIns.request(System.getProperty("picup.sms"), null).contains("+972521112233");
            }
        };
        idleUntil(invited);
        assertTrue(invited.call());

        // With a profile text saved, a fresh SplashActivity starts MainActivity at once and
        // finishes.
        splash.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE).edit().putString("currentUserProfileText", "Call me back").apply();
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(again.isFinishing());
        // the saved text shows, not in edit: the + menu and Edit are there, Done is not
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);   // as a phone used by touch
        // MainActivity is built from the intent the splash started. One second of looper time lets
        // delayed UI work settle before text, focus and visibility are read.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Call me back", ((EditText) mainActivity.findViewById(R.id.input_user_text)).getText().toString());
        assertFalse(mainActivity.findViewById(R.id.input_user_text).hasFocus());
        assertEquals(View.VISIBLE, mainActivity.findViewById(R.id.floatingMenu).getVisibility());
        assertEquals(View.VISIBLE, mainActivity.findViewById(R.id.editProfile).getVisibility());
        assertEquals(View.INVISIBLE, mainActivity.findViewById(R.id.doneButton).getVisibility());
    }
}

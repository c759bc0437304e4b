/*
 * Runs the app's first launch from start to finish under Robolectric. It seeds the phone book with
 * two contacts and three calls, fills in and submits SplashActivity's registration form, and waits
 * until Splash starts the intro for a result. It then runs CarouselActivity, hands its result back
 * to Splash, and builds MainActivity from the intent Splash starts next. Each activity is built
 * from the intent captured from the one before it, so these steps cannot be reordered. The texts
 * helper prints each screen's visible labels, and the main screen's decor view is rendered into a
 * bitmap of its own size.
 */
package com.mirenix.picupdialer.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.constant.NetworkConstants;
import com.mirenix.picupdialer.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static com.mirenix.picupdialer.stubs.StandIns.idleUntil;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (see README): the launcher as a user meets it on a phone with a few contacts and
 * calls - registration against the backend stand-in, the intro, then the main screen, whose texts
 * are printed and whose picture is written to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // StandIns.start comes first so that SERVER_URL answers before any activity sends its
        // registration.
        StandIns.start();
        System.out.println("Backend stand-in at " + NetworkConstants.SERVER_URL);
        // The SIM country is set before any contact or call is added, and it matches the +972
        // numbers used below.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("il");
        PhoneBook.setUp();
        PhoneBook.addContact(1, "Dana", "+972501234567");
        PhoneBook.addContact(2, "Avi", "+972521112222");
        long now = System.currentTimeMillis();
        // The calls are one, two and three minutes old, so newest first they run Avi, Dana, then
        // the missed call with no name.
        PhoneBook.addCall("+972521112222", "Avi", now - 60000, CallLog.Calls.OUTGOING_TYPE);
        PhoneBook.addCall("+972501234567", "Dana", now - 120000, CallLog.Calls.INCOMING_TYPE);
        PhoneBook.addCall("+972549999999", null, now - 180000, CallLog.Calls.MISSED_TYPE);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Launcher: " + texts(splash.getWindow().getDecorView()));
        ((EditText) splash.findViewById(R.id.registrationName)).setText("Noa");
        ((EditText) splash.findViewById(R.id.registrationPhone)).setText("+972541234567");
        // The click only starts registration, which finishes asynchronously, so the test polls for
        // the started activity instead of reading it at once.
        splash.findViewById(R.id.registrationButton).performClick();
        final ShadowActivity shadowSplash = shadowOf(splash);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Peeking leaves the intent queued, so getNextStartedActivityForResult after the
                // loop can still take it.
                return shadowSplash.peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult intro = shadowSplash.getNextStartedActivityForResult();
        CarouselActivity carousel = Robolectric.buildActivity(CarouselActivity.class, intro.intent).setup().get();
        System.out.println("Intro: " + texts(carousel.getWindow().getDecorView()));
        carousel.onDonePressed();
        // Handing the carousel's result code and intent back to Splash is what makes Splash start
        // MainActivity; without it the getNextStartedActivity call below would find nothing.
        shadowSplash.receiveResult(intro.intent, shadowOf(carousel).getResultCode(), shadowOf(carousel).getResultIntent());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowSplash.getNextStartedActivity()).setup().get();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The screen is printed and drawn only after the main activity's
                // registered-numbers check has finished, so the output shows its final content.
                return main.m_IsCheckRegisteredMultiNumbersFinished;
            }
        });
        View screen = main.getWindow().getDecorView();
        System.out.println("Main screen: " + texts(screen));
        // Setup lays the decor view out at w360dp-h640dp and xhdpi (two pixels per dp), which
        // gives a 720 by 1280 ARGB_8888 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist, so this relies on the
        // build having created it.
        FileOutputStream out = new FileOutputStream("target/main-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Main screen drawn to target/main-screen.png");
    }

    /**
     * Collects visible text depth-first in child order. A view that is not VISIBLE, or whose alpha
     * is 0, is skipped along with all its children. A TextView gives its text, or its hint when
     * the text is empty, as "[text] ", and gives nothing when both are empty. For example, the
     * name field holding "Noa" gives "[Noa] ". Any other view gives the joined results of its
     * children if it is a ViewGroup, and "" otherwise.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0)
            return "";
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (text.isEmpty())
                text = ((TextView) view).getHint() == null ? "" : ((TextView) view).getHint().toString();
            return text.isEmpty() ? "" : "[" + text + "] ";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}

/*
 * Robolectric tests for outgoing calls started from the main screen with MainActivity.Call. setUp
 * registers this phone and uploads a picture and ringtone for DANA through NetworkHandler. It also
 * gives the phone an SMS service and a dialer, and marks DANA registered and EVE not. Each test
 * follows a call through three stages: the overlay window, the OutgoingActivity started once the
 * dialer reports a new outgoing call and off-hook, and the end-of-call screen after idle. dial()
 * and phoneState() drive those stages by broadcast and advance the main looper, while
 * outgoingWindow() finds the overlay among the window manager's views.
 */
package com.mirenix.picupdialer.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Binder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.constant.NetworkConstants;
import com.mirenix.picupdialer.app.model.ContactNumber;
import com.mirenix.picupdialer.app.network.NetworkHandler;
import com.mirenix.picupdialer.app.service.GcmIntentService;
import com.mirenix.picupdialer.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Outgoing calls made from the main screen through CallMaker.Call, with the backend stand-in: Dana
 * is on PicUp, Eve is not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutgoingActivityTest {

    /**
     * Numbers keep their leading 0 here. The registered map and the push payload use them without
     * it, e.g. ME appears as 543333333 in the push check.
     */
    private static final String ME = "0543333333", DANA = "0544444444", EVE = "0545555555";

    private Application app;
    private String myRegId;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // Clears the phonebook lists and registers the provider for the call log and contacts
        // before the main screen is built.
        PhoneBook.setUp();
        app = RuntimeEnvironment.getApplication();
        // No Google Play services on this phone: the Facebook SDK's advertising id lookup finds none.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Every media source reports a 60000 ms length, so a MediaPlayer in the app can prepare
        // and play without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // This registration id is the phone's push address. It is registered with ME below and
        // later polled to fetch the push-back.
        myRegId = GoogleCloudMessaging.getInstance(app).register();
        app.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE).edit().putString("phone_number", ME).commit();
        StandIns.request(NetworkConstants.SERVER_URL + "/registerData", "regId=" + myRegId + "&phone=" + ME + "&name=Me");
        File picture = new File(app.getCacheDir(), "dana.jpg");
        // A 60x60 JPEG is written to the cache so uploadProfileImage has a real file to read.
        Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picture));
        NetworkHandler.uploadProfileImage(app, "Dana", DANA, picture.getPath(), "dana", 5, R.raw._03_watch_me);
        // Blocks until NetworkHandler's log tag has an entry starting with success, so DANA's
        // picture is on the server before any call is made.
        StandIns.idleUntil(() -> ShadowLog.getLogsForTag(NetworkHandler.TAG).stream().anyMatch(log -> log.msg.startsWith("success")));

        // A phone: its SMS service (Robolectric has none) answers with defaults, its dialer places calls.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder() : ReflectionHelpers.defaultValueForType(method.getReturnType().getName())));
        // A made-up dialer activity with an ACTION_CALL filter in the default category for tel:
        // URIs, so a call intent resolves instead of failing.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName dialer = new ComponentName("com.example.phone", "com.example.phone.Call");
        packages.addActivityIfNotPresent(dialer);
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        packages.addIntentFilterForActivity(dialer, call);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The map is replaced after setup() so these entries are the ones used. Keys are the
        // numbers without their leading 0, valued Yes or No.
        main.m_ContactsRegisteredMap = new HashMap<String, String>();
        main.m_ContactsRegisteredMap.put(DANA.substring(1), "Yes");
        main.m_ContactsRegisteredMap.put(EVE.substring(1), "No");
    }

    // The dialer starts the call: the new outgoing call, then off hook; the call screen follows.
    private OutgoingActivity dial(String number) {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Two seconds of main-looper time let delayed work from the two broadcasts run before the
        // started activities are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Drains started activities in order and builds the first OutgoingActivity intent into a
        // resumed activity. String.valueOf turns a missing component into "null", which never
        // matches, and null is returned if no OutgoingActivity was started.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (OutgoingActivity.class.getName().equals(String.valueOf(started.getComponent() == null ? null : started.getComponent().getClassName()))) {
                return Robolectric.buildActivity(OutgoingActivity.class, started).setup().get();
            }
        }
        return null;
    }

    /**
     * Sends the phone-state broadcast and runs the main looper's pending tasks, so receivers have
     * acted before the test continues.
     */
    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the first RelativeLayout in the window manager that holds sentPic, which is the
     * outgoing overlay, or null once it has been removed.
     */
    private View outgoingWindow() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof RelativeLayout && view.findViewById(R.id.sentPic) != null) {
                return view;
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void aPicUpCallSendsThePictureAndShowsTheCalleesPictureBack() throws Exception {
        main.Call(new ContactNumber(-1L, "Dana", DANA));
        // For a registered callee the overlay shows the name, the calling-and-sending text and the
        // picture being sent.
        StandIns.idleUntil(() -> outgoingWindow() != null);
        View window = outgoingWindow();
        assertEquals("Dana", text(window, R.id.txContactName));
        assertEquals(app.getString(R.string.calling_and_sending), text(window, R.id.callingText));
        assertNotNull(((ImageView) window.findViewById(R.id.sentPic)).getDrawable());
        // Kept to check at the very end that the sent bitmap is not recycled when the call ends.
        Bitmap sent = OutgoingCallWindowManager.GetSentBitmap();
        // A one-slot array lets the lambda keep the response it polled; polling repeats until the
        // push request returns something.
        String[] call = new String[1];
        StandIns.idleUntil(() -> (call[0] = StandIns.request(NetworkConstants.SERVER_URL + "/push?r=dana", null)) != null);
        // The push carries this phone's number without its leading 0 and a Call field. Passing the
        // whole push as the message shows it if either part is missing.
        assertTrue(call[0], call[0].contains("\"phoneNumber\":\"543333333\"") && call[0].contains("\"field_7\":\"Call\""));

        OutgoingActivity activity = dial(DANA);
        assertEquals("Dana", text(activity.findViewById(android.R.id.content), R.id.txContactName));
        // Dana's phone pushes her picture back, as its GcmIntentService does.
        StandIns.request(NetworkConstants.SERVER_URL + "/sendPush", "to=0" + ME.substring(1) + "&from=" + DANA + "&type=PushBack");
        // The push is read back from this phone's own registration id and delivered as a GCM
        // RECEIVE broadcast.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("text", StandIns.request(NetworkConstants.SERVER_URL + "/push?r=" + myRegId, null)), null);
        shadowOf(getMainLooper()).idle();
        // Robolectric only records started services, so the intent the receiver started is run
        // through GcmIntentService by hand.
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        ImageView picture = activity.findViewById(R.id.imageContact);
        // Each poll runs 100 ms of looper time so work posted by the service can reach the
        // ImageView before its drawable is checked.
        StandIns.idleUntil(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return picture.getDrawable() != null;
        });
        assertEquals(app.getString(R.string.picture_sent), text(activity.findViewById(android.R.id.content), R.id.callingText));
        assertNotNull(picture.getDrawable());

        // Going idle ends the call, and after two seconds of looper time the overlay is gone from
        // the window manager.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(outgoingWindow());
        // The ringback tone stops, and gives the music volume back, in the background.
        StandIns.idleUntil(() -> OutgoingCallWindowManager.mMediaPlayer == null);
        // The end screen offers a recall, and tapping the message layout starts an smsto: intent
        // with the callee's full number.
        assertEquals(app.getString(R.string.end_of_call_recall), text(activity.findViewById(android.R.id.content), R.id.recallText));
        activity.findViewById(R.id.messageLayout).performClick();
        assertEquals("smsto:" + DANA, shadowOf(app).getNextStartedActivity().getDataString());
        // The picture this phone sent is still drawable on the closing screen.
        assertFalse(sent.isRecycled());
        // Closed, the end-of-call overlay takes no more taps.
        activity.findViewById(R.id.closeEndOFCallLayout).performClick();
        // One second of looper time lets the close take effect before visibility is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.findViewById(R.id.reCallLayout).isShown());
    }

    @Test
    public void theInviteBannerTextsACalleeNotOnPicUp() throws Exception {
        // This phone plays no ringback tone, and its music volume is its own.
        app.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE).edit().putBoolean("outgoingcallringtone", false).commit();
        // Music volume is set to 3 before the call, with the ringback switched off. The last
        // assertion checks it is still 3 after the call ends.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        main.Call(new ContactNumber(-1L, "Eve", EVE));
        StandIns.idleUntil(() -> outgoingWindow() != null);
        // For a number marked No, the overlay says the picture can't be fetched in place of the
        // sending text.
        assertEquals(app.getString(R.string.cannot_get_the_picture), text(outgoingWindow(), R.id.callingText));

        OutgoingActivity activity = dial(EVE);
        // The banner for a callee not on PicUp is visible and starts with the contact's name.
        TextView banner = activity.findViewById(R.id.textMsgView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getText().toString().startsWith("Eve"));
        banner.performClick();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Tapping the banner sends a multipart SMS. The test waits for it, then checks its
        // destination is EVE and that the joined parts contain the invite link.
        StandIns.idleUntil(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals(EVE, sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(String.join("", sms.getLastSentMultipartTextMessageParams().getParts()).contains(app.getString(R.string.invite_after_call_url)));

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}

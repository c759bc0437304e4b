/*
 * Plays incoming PicUp calls from start to finish. setUp registers this phone and the caller on
 * the StandIns backend, resets the static call state in PhoneCallReceiver and GlobalObject, and
 * has ShadowMediaPlayer report each newly created player into ringtone. push uploads the caller's
 * picture with a skin, ringtone and text, has the backend send it to ME, then feeds the pending
 * push through the broadcast and GcmIntentService. ring broadcasts RINGING and waits for the
 * ringtone to play. Each test then drives call-state broadcasts and taps on the ringing screen,
 * which is found among the window manager's views. It checks the SMS sent, the notifications, the
 * volumes and the activities started.
 */
package com.mirenix.picupdialer.app.receiver;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.AnswerActivity;
import com.mirenix.picupdialer.app.GlobalObject;
import com.mirenix.picupdialer.app.PhoneBook;
import com.mirenix.picupdialer.app.constant.NetworkConstants;
import com.mirenix.picupdialer.app.network.ImageDTO;
import com.mirenix.picupdialer.app.network.ImageHandlerImpl;
import com.mirenix.picupdialer.app.service.GcmIntentService;
import com.mirenix.picupdialer.app.util.SkinsHandler;
import com.mirenix.picupdialer.stubs.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An incoming PicUp call: the caller's phone sends its picture, text, skin and ringtone through
 * the backend stand-in, the push reaches this phone, then the phone rings from that number.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneCallReceiverTest {

    /**
     * ME is stored as this phone's number and is the push target; CALLER is the incoming number on
     * every state change unless one is given.
     */
    private static final String CALLER = "0541111111", ME = "0542222222", TEXT = "Call me back";
    /**
     * MUSIC_VOLUME is set in setUp and checked again after calls to see that the music volume was
     * put back.
     */
    private static final int SKIN = 3, MUSIC_VOLUME = 4;

    private Application app;
    /**
     * Declared volatile so a player created off the test thread is seen by the polling in
     * idleUntil.
     */
    private volatile MediaPlayer ringtone;
    private String myRegId;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        PhoneBook.setUp();
        app = RuntimeEnvironment.getApplication();
        // The static listener and the GlobalObject singleton would otherwise carry one test's call
        // into the next.
        PhoneCallReceiver.phoneListener = null;
        GlobalObject.getInstance().RemovePushQueue();
        GlobalObject.getInstance().setIsCallInProgress(false);
        // Every media source reports a 60-second length and no preparation delay, so the ringtone
        // starts at once and keeps playing through a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtone = player);
        // The only running task reports another app's home activity at the top, not any of this
        // app's activities.
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));

        // The registration id is the key under which the backend queues pushes for ME, which push
        // reads back.
        myRegId = GoogleCloudMessaging.getInstance(app).register();
        app.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE).edit().putString("phone_number", ME).commit();
        String server = NetworkConstants.SERVER_URL;
        // Both phones are registered so the backend can map ME to myRegId and CALLER to the id
        // "caller", whose push queue the answer test reads.
        StandIns.request(server + "/registerData", "regId=" + myRegId + "&phone=" + ME + "&name=Bob");
        StandIns.request(server + "/registerData", "regId=caller&phone=" + CALLER + "&name=Alice");
        music().setStreamVolume(AudioManager.STREAM_MUSIC, MUSIC_VOLUME, 0);
        // The ring volume of 5 is what the missed-call test expects to find doubled on the music
        // stream.
        music().setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    // Each call ends with the phone idle and its ringing screen gone.
    @After
    public void hangUp() {
        // Runs even after a failed assertion; the 3 seconds let delayed main-looper work finish
        // before the next test starts.
        setCallState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    // The caller's phone uploads its picture with the given skin for this call and sends it to this phone.
    private void push(String skin) throws Exception {
        String server = NetworkConstants.SERVER_URL;
        File picture = new File(app.getCacheDir(), "caller.jpg");
        // A blank 60 by 60 bitmap, compressed to JPEG at quality 90, gives the upload a real image
        // file.
        Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picture));
        // A one-element array lets the anonymous callback hand back the id, since a local captured
        // by an inner class must be effectively final.
        final String[] imageId = new String[1];
        // The ringtone goes up as the string form of the R.raw._02_sugar resource id, which the
        // answer test later compares with the player's source resource id.
        ImageHandlerImpl.getInstance().uploadImage("caller", null, null, skin, String.valueOf(R.raw._02_sugar), TEXT,
                new TypedFile("image/jpeg", picture), new Callback<ImageDTO>() {
                    public void success(ImageDTO image, Response response) { imageId[0] = image.getId(); }
                    public void failure(RetrofitError error) { }
                });
        StandIns.idleUntil(() -> imageId[0] != null);
        StandIns.request(server + "/sendImage", "imageId=" + imageId[0] + "&to=" + ME + "&from=" + CALLER);

        // The push service delivers it.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", StandIns.request(server + "/push?r=" + myRegId, null));
        // Clearing the started services first makes getNextStartedService return the service this
        // broadcast starts.
        shadowOf(app).clearStartedServices();
        app.sendOrderedBroadcast(push, null);
        shadowOf(getMainLooper()).idle();
        // The intent service is built from that started intent and handleIntent is called
        // directly, running its work on the test thread.
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // The push counts as usable only once GlobalObject's last push holds a picture, which can
        // arrive after handleIntent returns.
        StandIns.idleUntil(() -> GlobalObject.getInstance().GetLastPush().GetMessage().getPicture() != null);
    }

    // The phone rings from the caller, with the caller's ringtone.
    private void ring() throws Exception {
        setCallState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        // Tests read the ringing screen only after this wait, once the caller's ringtone is
        // playing.
        StandIns.idleUntil(() -> ringtone != null && ringtone.isPlaying());
    }

    private void setCallState(int state, String extraState) {
        setCallState(state, extraState, CALLER);
    }

    private void setCallState(int state, String extraState, String number) {
        // The shadow call state and the broadcast extras are both set, so code that reads either
        // one sees the same call.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // idle runs only work that is already due and leaves the clock alone, so delayed tasks
        // stay queued.
        shadowOf(getMainLooper()).idle();
    }

    private AudioManager music() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    // Whether the ringing screen's colour-to-grayscale loop is still queued on the main looper.
    private static boolean grayscaleLoopQueued() {
        // Walks the main queue's linked list of messages through the hidden mMessages and next
        // fields. A message matches when its callback's class is declared inside a method named
        // grayscaleTransition; getEnclosingMethod is null for top-level classes and for messages
        // without a callback.
        for (Message message = ReflectionHelpers.getField(getMainLooper().getQueue(), "mMessages"); message != null;
                message = ReflectionHelpers.getField(message, "next")) {
            Method method = message.getCallback() == null ? null : message.getCallback().getClass().getEnclosingMethod();
            if (method != null && method.getName().equals("grayscaleTransition"))
                return true;
        }
        return false;
    }

    private View ringingScreen() {
        // The ringing screen is added through the window manager rather than as an activity, and
        // is told apart from other windows by its btn_answer; null means no such window is
        // attached.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.btn_answer) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void ringingShowsTheCallerAndAnsweringOpensTheCallScreen() throws Exception {
        push(String.valueOf(SKIN));
        ring();
        View screen = ringingScreen();
        assertEquals("Alice", ((TextView) screen.findViewById(R.id.txContactName)).getText().toString());
        assertEquals(TEXT, ((TextView) screen.findViewById(R.id.textMsgView)).getText().toString());
        assertNotNull(((android.widget.ImageView) screen.findViewById(R.id.imageContact)).getDrawable());
        // The expected divider colour comes from a SkinsHandler built for the same skin index, 3.
        int skinColor = new SkinsHandler(app, SKIN, false).getCurrentColor();
        assertEquals(skinColor, ((ColorDrawable) ((ListView) screen.findViewById(R.id.textOptionsList)).getDivider()).getColor());
        assertEquals(R.raw._02_sugar, ((ShadowMediaPlayer) Shadow.extract(ringtone)).getSourceResId());

        screen.findViewById(R.id.btn_answer).performClick();
        screen.findViewById(R.id.addPersonButtonAfterAnswer).performClick();
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        // After answer, add-person and OFFHOOK, the test waits until the caller's push queue holds
        // "CallAnswered", showing the backend was told of the answer.
        StandIns.idleUntil(() -> String.valueOf(StandIns.request(NetworkConstants.SERVER_URL + "/push?r=caller", null)).contains("CallAnswered"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The call screen is expected to carry the push's name, text and skin as the NAME, TEXT
        // and SKIN_COLOR extras.
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(AnswerActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("Alice", answer.getStringExtra("NAME"));
        assertEquals(TEXT, answer.getStringExtra("TEXT"));
        assertEquals(String.valueOf(SKIN), answer.getStringExtra("SKIN_COLOR"));
        AnswerActivity activity = Robolectric.buildActivity(AnswerActivity.class, answer).setup().get();
        assertEquals("Alice", ((TextView) activity.findViewById(R.id.txContactName)).getText().toString());
        assertEquals(TEXT, ((TextView) activity.findViewById(R.id.textMsgView)).getText().toString());
        // The add-person button pressed on the ringing screen opens the phone's call screen, not the dial pad.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Read after two more seconds of looper time, since the add-person action is checked only
        // once that delay has passed.
        assertEquals(Intent.ACTION_CALL_BUTTON, shadowOf(activity).getNextStartedActivity().getAction());

        // Off hook again while in the call: the call screen comes back to the front, from an intent with no extras.
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(AnswerActivity.class.getName(), front.getComponent().getClassName());
        // Building AnswerActivity from this intent with no extras must not throw.
        assertNull(front.getExtras());
        Robolectric.buildActivity(AnswerActivity.class, front).setup();
    }

    @Test
    public void aQuickReplyTextsTheCallerAndRejectingEndsTheCall() throws Exception {
        push(String.valueOf(SKIN));
        ring();
        View screen = ringingScreen();
        // The message button reveals the reply list; clicking position 1 must send
        // smsMessages_array[1] to CALLER.
        screen.findViewById(R.id.messageButton).performClick();
        ListView replies = screen.findViewById(R.id.textOptionsList);
        assertEquals(View.VISIBLE, replies.getVisibility());
        replies.performItemClick(null, 1, 1);
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        assertEquals(CALLER, sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(app.getResources().getStringArray(R.array.smsMessages_array)[1], sms.getLastSentTextMessageParams().getText());

        // After btn_x the screen stays attached and shows call_ended until IDLE arrives and two
        // seconds pass.
        screen.findViewById(R.id.btn_x).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.call_ended), ((TextView) screen.findViewById(R.id.callingText)).getText().toString());
        setCallState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ringingScreen() == null);
    }

    @Test
    public void aMissedCallPostsTheNotificationWithThePicture() throws Exception {
        push(String.valueOf(SKIN));
        ring();
        // Music is expected at 10 while ringing, double the ring volume of 5 set in setUp.
        assertEquals(10, music().getStreamVolume(AudioManager.STREAM_MUSIC));   // twice the ring volume
        assertTrue(grayscaleLoopQueued());
        // IDLE without an answer is a missed call, which must post a notification titled with the
        // caller's name and carrying the picture as its large icon.
        setCallState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        Notification missed = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Alice", missed.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(missed.getLargeIcon());
        // The ringtone's music volume is put back, and the picture's colour loop ends with the screen.
        assertEquals(MUSIC_VOLUME, music().getStreamVolume(AudioManager.STREAM_MUSIC));
        // The first two seconds must remove the screen; the colour loop is checked only after
        // another two seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ringingScreen() == null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(grayscaleLoopQueued());
    }

    @Test
    public void aCallerWhoHangsUpBeforeTheRingtoneIsReadyLeavesItSilent() throws Exception {
        push(String.valueOf(SKIN));
        // hold blocks AsyncTask's serial executor, so any ringtone work queued during RINGING
        // cannot run until after IDLE. done is queued behind that work and is counted down only
        // once all of it has run.
        CountDownLatch hold = new CountDownLatch(1), done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { hold.await(); } catch (InterruptedException e) { }
        });
        setCallState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        setCallState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        hold.countDown();
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The player must not be started, and the music volume must be back at 4, even though its
        // setup ran after the caller hung up.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, ((ShadowMediaPlayer) Shadow.extract(ringtone)).getState());
        assertEquals(MUSIC_VOLUME, music().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aPushWithABadSkinLeavesTheNextCallItsRingingScreen() throws Exception {
        // "dark" is not a skin number: that call must show no ringing screen and must clear the
        // call-in-progress flag, so the next push with skin 3 rings normally.
        push("dark");
        setCallState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(ringingScreen());
        setCallState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(GlobalObject.getInstance().getIsCallInProgress());

        push(String.valueOf(SKIN));
        ring();
        assertEquals("Alice", ((TextView) ringingScreen().findViewById(R.id.txContactName)).getText().toString());
    }

    @Test
    public void aQuickReplyToAHiddenNumberStillRejectsTheCall() {
        app.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE).edit().putBoolean("setAsDefaultDialer", true).commit();
        // Rings with an empty incoming number while the setAsDefaultDialer preference is true.
        setCallState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "");
        View screen = ringingScreen();
        screen.findViewById(R.id.messageButton).performClick();
        ((ListView) screen.findViewById(R.id.textOptionsList)).performItemClick(null, 0, 0);
        // The test judges the call rejected by the ring stream being muted.
        assertTrue(music().isStreamMute(AudioManager.STREAM_RING));
    }
}

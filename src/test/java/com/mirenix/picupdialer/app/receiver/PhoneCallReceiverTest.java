package com.mirenix.picupdialer.app.receiver;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An incoming PicUp call: the caller's phone sends its picture, text, skin and ringtone through
 * the backend stand-in, the push reaches this phone, then the phone rings from that number.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneCallReceiverTest {

    private static final String CALLER = "0541111111", ME = "0542222222", TEXT = "Call me back";
    private static final int SKIN = 3;

    private Application app;
    private volatile MediaPlayer ringtone;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        PhoneBook.setUp();
        app = RuntimeEnvironment.getApplication();
        PhoneCallReceiver.phoneListener = null;
        GlobalObject.getInstance().RemovePushQueue();
        GlobalObject.getInstance().setIsCallInProgress(false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtone = player);
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));

        String myRegId = GoogleCloudMessaging.getInstance(app).register();
        app.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE).edit().putString("phone_number", ME).commit();
        String server = NetworkConstants.SERVER_URL;
        StandIns.request(server + "/registerData", "regId=" + myRegId + "&phone=" + ME + "&name=Bob");
        StandIns.request(server + "/registerData", "regId=caller&phone=" + CALLER + "&name=Alice");

        // The caller's phone uploads its picture for this call and sends it to this phone.
        File picture = new File(app.getCacheDir(), "caller.jpg");
        Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picture));
        final String[] imageId = new String[1];
        ImageHandlerImpl.getInstance().uploadImage("caller", null, null, String.valueOf(SKIN), String.valueOf(R.raw._02_sugar), TEXT,
                new TypedFile("image/jpeg", picture), new Callback<ImageDTO>() {
                    public void success(ImageDTO image, Response response) { imageId[0] = image.getId(); }
                    public void failure(RetrofitError error) { }
                });
        StandIns.idleUntil(() -> imageId[0] != null);
        StandIns.request(server + "/sendImage", "imageId=" + imageId[0] + "&to=" + ME + "&from=" + CALLER);

        // The push service delivers it, then the phone rings from the caller.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", StandIns.request(server + "/push?r=" + myRegId, null));
        app.sendOrderedBroadcast(push, null);
        shadowOf(getMainLooper()).idle();
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        StandIns.idleUntil(() -> GlobalObject.getInstance().GetLastPush() != null
                && GlobalObject.getInstance().GetLastPush().GetMessage().getPicture() != null);
        setCallState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        StandIns.idleUntil(() -> ringtone != null && ringtone.isPlaying());
    }

    private void setCallState(int state, String extraState) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, CALLER);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, CALLER));
        shadowOf(getMainLooper()).idle();
    }

    private View ringingScreen() {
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
        View screen = ringingScreen();
        assertEquals("Alice", ((TextView) screen.findViewById(R.id.txContactName)).getText().toString());
        assertEquals(TEXT, ((TextView) screen.findViewById(R.id.textMsgView)).getText().toString());
        assertNotNull(((android.widget.ImageView) screen.findViewById(R.id.imageContact)).getDrawable());
        int skinColor = new SkinsHandler(app, SKIN, false).getCurrentColor();
        assertEquals(skinColor, ((ColorDrawable) ((ListView) screen.findViewById(R.id.textOptionsList)).getDivider()).getColor());
        assertEquals(R.raw._02_sugar, ((ShadowMediaPlayer) Shadow.extract(ringtone)).getSourceResId());

        screen.findViewById(R.id.btn_answer).performClick();
        screen.findViewById(R.id.addPersonButtonAfterAnswer).performClick();
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        StandIns.idleUntil(() -> String.valueOf(StandIns.request(NetworkConstants.SERVER_URL + "/push?r=caller", null)).contains("CallAnswered"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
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
        assertEquals(Intent.ACTION_CALL_BUTTON, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aQuickReplyTextsTheCallerAndRejectingEndsTheCall() {
        View screen = ringingScreen();
        screen.findViewById(R.id.messageButton).performClick();
        ListView replies = screen.findViewById(R.id.textOptionsList);
        assertEquals(View.VISIBLE, replies.getVisibility());
        replies.performItemClick(null, 1, 1);
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        assertEquals(CALLER, sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(app.getResources().getStringArray(R.array.smsMessages_array)[1], sms.getLastSentTextMessageParams().getText());

        screen.findViewById(R.id.btn_x).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.call_ended), ((TextView) screen.findViewById(R.id.callingText)).getText().toString());
        setCallState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ringingScreen() == null);
    }

    @Test
    public void aMissedCallPostsTheNotificationWithThePicture() {
        setCallState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        Notification missed = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Alice", missed.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(missed.getLargeIcon());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ringingScreen() == null);
    }
}

/*
 * Exercises the push path end to end under Robolectric. setUp starts the local servers through
 * StandIns, uploads a caller with a picture, registers this phone, and waits until both show up as
 * successes in the NetworkHandler log. Each test then asks the server to queue a push and fetches
 * the payload for this phone's registration id. It hands that payload to deliver, which broadcasts
 * it and runs the GcmIntentService the receiver started. The assertions read the outcome from the
 * GlobalObject singleton, the saved log pictures, the notification manager and the caller's own
 * push queue.
 */
package com.mirenix.picupdialer.app.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.GlobalObject;
import com.mirenix.picupdialer.app.constant.NetworkConstants;
import com.mirenix.picupdialer.app.network.MessageDTO;
import com.mirenix.picupdialer.app.network.NetworkHandler;
import com.mirenix.picupdialer.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    /**
     * Base64 text that setUp decodes and writes to the cache directory as the caller's picture
     * file.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    private Application context;
    private String myRegistration;

    // This phone (0527776665) registers; the caller Dana (0541112223) has a profile picture.
    @Before
    public void setUp() throws Exception {
        StandIns.start();
        context = RuntimeEnvironment.getApplication();
        // A running task with a top activity is registered before any push arrives, so a lookup of
        // the running tasks finds a task whose top activity is Home rather than an empty list.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, "Home");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        File picture = new File(context.getCacheDir(), "dana.png");
        Files.write(picture.toPath(), Base64.decode(PNG, Base64.DEFAULT));
        // The 4 passed here comes back as field_3 of the push in the first test.
        NetworkHandler.uploadProfileImage(context, "Dana", "0541112223", picture.getPath(), "reg-dana", 4, 6);
        NetworkHandler.registerInBackground(context, "Me", "0527776665");
        // Both calls finish in the background. The loop idles the main looper until exactly two
        // NetworkHandler log lines start with "success", or gives up silently after about ten
        // seconds, so registration_id is only read once it has had time to be stored.
        StandIns.idleUntil(() -> ShadowLog.getLogsForTag(NetworkHandler.TAG).stream().filter(log -> log.msg.startsWith("success")).count() == 2);
        context.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE).edit().putString("phone_number", "0527776665").apply();
        // If registration did not finish within the wait this is null, and the push URLs below
        // then end in r=null.
        myRegistration = context.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE).getString("registration_id", null);
    }

    @Test
    public void callPushIsQueuedWithItsPictureAndAnsweredWithPushBack() throws Exception {
        // The recipient is given without its leading zero and the sender with it. The assertions
        // expect the message to carry the nine digits 541112223 either way.
        StandIns.request(NetworkConstants.SERVER_URL + "/sendImage", "to=527776665&from=0541112223");
        // The body the server returns for this phone's registration id becomes the text extra, the
        // form the receiver reads.
        deliver(new Intent().putExtra("text", StandIns.request(NetworkConstants.SERVER_URL + "/push?r=" + myRegistration, null)));

        final MessageDTO message = GlobalObject.getInstance().GetLastPush().GetMessage();
        assertEquals("Dana", message.getName());
        assertEquals("541112223", message.getPhoneNumber());
        assertEquals("4", message.getField_3());
        // The picture is set on the message after the message itself, so the test polls for it
        // before checking its length.
        StandIns.idleUntil(() -> message.getPicture() != null);
        assertTrue(message.getPicture().length > 0);
        // The picture shown on the prepared ringing screen stays drawable once it is saved for the call log.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PicUp/.logPictures");
        StandIns.idleUntil(() -> saved.list() != null && saved.list().length > 0);
        CountDownLatch savingDone = new CountDownLatch(1);
        // Once a file appears in .logPictures, a no-op task is queued on AsyncTask's serial
        // executor. That executor runs tasks one at a time in order, so the latch reaching zero
        // means any saving task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(savingDone::countDown);
        assertTrue(savingDone.await(10, TimeUnit.SECONDS));
        ImageView contact = GlobalObject.getInstance().GetLastPush().GetPreCallView().findViewById(R.id.imageContact);
        // A recycled bitmap here would mean the saving step released the bitmap still shown on the
        // prepared ringing screen.
        assertFalse(((BitmapDrawable) contact.getDrawable()).getBitmap().isRecycled());
        // Dana's own queue, read through reg-dana, must now hold a PushBack reply naming this
        // phone without its leading zero. The body is passed as the assertion message so a failure
        // prints it.
        String pushBack = StandIns.request(NetworkConstants.SERVER_URL + "/push?r=reg-dana", null);
        assertTrue(pushBack, pushBack.contains("\"phoneNumber\":\"527776665\"") && pushBack.contains("\"field_7\":\"PushBack\""));
    }

    @Test
    public void pushBackCallAnsweredAndMessagePushes() throws Exception {
        // Both pushes are queued before either is delivered. The test relies on each /push request
        // returning the next payload in order, so the first delivery carries PushBack and the
        // second CallAnswered.
        StandIns.request(NetworkConstants.SERVER_URL + "/sendPush", "to=0527776665&from=0541112223&type=PushBack");
        StandIns.request(NetworkConstants.SERVER_URL + "/sendPush", "to=0527776665&from=0541112223&type=CallAnswered");
        deliver(new Intent().putExtra("text", StandIns.request(NetworkConstants.SERVER_URL + "/push?r=" + myRegistration, null)));
        deliver(new Intent().putExtra("text", StandIns.request(NetworkConstants.SERVER_URL + "/push?r=" + myRegistration, null)));
        // This intent has an mp_message extra and no text extra. The test expects it posted as
        // notification id 1 with this content text.
        deliver(new Intent().putExtra("mp_message", "New skins are here"));

        final GlobalObject.PushData pushBack = GlobalObject.getInstance().GetPushBackData();
        // The PushBack message may be filled in after delivery returns, so the test polls before
        // reading its number and picture.
        StandIns.idleUntil(() -> pushBack.GetMessage() != null);
        assertEquals("541112223", pushBack.GetMessage().getPhoneNumber());
        assertTrue(pushBack.GetMessage().getPicture().length > 0);
        assertTrue(GlobalObject.getInstance().IsCallAnswered());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("New skins are here", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
    }

    // Delivers the push as the push service does, and runs the service the receiver starts.
    private void deliver(Intent push) {
        // An ordered broadcast is only dispatched when the main looper idles. The receiver's
        // startService is then recorded by Robolectric rather than run, which is why the service
        // is built from that recorded intent and handleIntent is called directly.
        context.sendOrderedBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE"), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        // Clearing the recorded services keeps the next deliver call from picking up this intent
        // again.
        shadowOf(context).clearStartedServices();
    }
}

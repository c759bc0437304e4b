package com.mirenix.picupdialer.app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.mirenix.picupdialer.app.constant.NetworkConstants;
import com.mirenix.picupdialer.app.model.SharedInstance;
import com.mirenix.picupdialer.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkHandlerTest {

    private Context context;
    private SharedPreferences prefs;
    private File picture;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE);
        picture = new File(context.getCacheDir(), "picture.jpg");
        Files.write(picture.toPath(), new byte[] { 1, 2, 3, 4, 5 });
    }

    @Test
    public void registrationRestoresTheProfileUploadedBefore() throws Exception {
        NetworkHandler.uploadProfileImage(context, "Dana", "0541112223", picture.getPath(), "old", 3, 5);
        StandIns.idleUntil(() -> ShadowLog.getLogsForTag(NetworkHandler.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("success to send uploadImage")));

        assertTrue(NetworkHandler.registerInBackground(context, "Dana", "0541112223"));
        StandIns.idleUntil(() -> prefs.contains("profile_image"));

        assertTrue(prefs.getString("registration_id", "").length() > 0);
        assertEquals(3, prefs.getInt("profile_skin_color", -1));
        assertEquals(5, prefs.getInt("profile_ringtone", -1));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Base64.decode(prefs.getString("profile_image", ""), Base64.DEFAULT));
    }

    @Test
    public void aNewPhoneIsRegisteredWithoutAProfileToRestore() throws Exception {
        assertTrue(NetworkHandler.registerInBackground(context, "Noa", "0509990001"));
        StandIns.idleUntil(() -> ShadowLog.getLogsForTag(NetworkHandler.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("success to send RegistrationData")));

        assertTrue(prefs.contains("registration_id"));
        assertFalse(prefs.contains("profile_skin_color"));
    }

    @Test
    public void uploadedCallPictureIdIsKeptAndServed() throws Exception {
        NetworkHandler.uploadImage(context, new Object(), picture.getPath(), "reg", 2, 7);
        StandIns.idleUntil(() -> SharedInstance.getInstance().getImageId() != null);

        String served = StandIns.request(NetworkConstants.SERVER_URL + "/images/" + SharedInstance.getInstance().getImageId(), null);
        assertEquals("\u0001\u0002\u0003\u0004\u0005", served);
    }
}

/*
 * Drives MainActivity's profile editor under Robolectric with native graphics and JpegCamera for
 * the camera: a taken picture must become the profile picture, be saved and reach the backend; an
 * undecodable gallery result must change nothing while a real one replaces the picture; ringtone,
 * skin and text must reach the backend profile. Each test starts from the user setUp writes into
 * preferences, and profileOnBackend reads that user's stored profile.
 */
package com.mirenix.picupdialer.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.constant.NetworkConstants;
import com.mirenix.picupdialer.app.fragments.UserPictureFragment;
import com.mirenix.picupdialer.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static com.mirenix.picupdialer.stubs.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Reports every media source as 300 ms long so the media player can prepare any ringtone
        // it is given.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 0));
        StandIns.start();
        PhoneBook.setUp();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE);
        // These three values are the ones profileOnBackend sends, so the backend profile it reads
        // belongs to this user.
        prefs.edit().putString("registration_id", "reg-picture").putString("user_name", "Dana")
                .putString("phone_number", "+972507654321").apply();
    }

    private String profileOnBackend() throws Exception {
        // The body is form-encoded, so %2B carries the + of the phone number; the response is
        // checked as text for the quoted field names of PhoneDTO, such as registration, skin,
        // ringtone and textMsg.
        return StandIns.request(NetworkConstants.SERVER_URL + "/registerData", "regId=reg-picture&phone=%2B972507654321&name=Dana");
    }

    private static boolean mostly(int pixel, int color) {
        // Only red and blue are compared, each within 40, which is enough to tell the red camera
        // picture from the blue gallery one after JPEG compression and scaling.
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    @Test
    public void takenPictureBecomesTheProfileAndIsUploaded_galleryPictureToo_aNonPictureKeepsTheOld_ringtoneSkinAndTextReachTheBackend() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.editProfile).performClick();
        // Running the main looper lets the editor show and attach the camera fragment before its
        // lock field is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The picture arrives before the camera fragment's thread gets to wait for it.
        Object pictureTaken = ReflectionHelpers.getField(activity.getFragmentManager().findFragmentById(R.id.cameraFrame), "mPictureTakenLock");
        // The lock is read by reflection from the fragment in cameraFrame; holding its monitor
        // during the click and the looper run keeps any other thread from synchronizing on it
        // until both are done.
        synchronized (pictureTaken) {
            activity.findViewById(R.id.takePictureButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The backend profile is polled through idleUntil until it shows a registration field, the
        // Base64 picture, and is then asserted.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return profileOnBackend().contains("registration");
            }
        });
        assertTrue(profileOnBackend().contains("registration"));
        assertFalse(prefs.getString("profile_image", "").isEmpty());
        // JpegCamera's pictures are solid red, so a red pixel at (240, 240) shows the taken
        // picture is now the profile picture.
        assertTrue(mostly(activity.getProfilePic().getPixel(240, 240), Color.RED));
        assertEquals(View.GONE, activity.findViewById(R.id.cameraFrame).getVisibility());

        activity.findViewById(R.id.choose_gallery_button).performClick();
        Uri notAPicture = Uri.parse("content://media/external/file/8");
        shadowOf(activity.getContentResolver()).registerInputStream(notAPicture, new ByteArrayInputStream("not a picture".getBytes()));
        // Passing back the intent of the started picker gives the result the request code the
        // activity asked with.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(notAPicture));
        // Bytes that do not decode must leave the red picture in place.
        assertTrue(mostly(activity.getProfilePic().getPixel(240, 240), Color.RED));

        activity.findViewById(R.id.choose_gallery_button).performClick();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(JpegCamera.jpeg(Color.BLUE)));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(mostly(activity.getProfilePic().getPixel(240, 240), Color.BLUE));

        activity.findViewById(R.id.menu_ringtone).performLongClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("RingtoneID", R.raw._03_watch_me));
        UserPictureFragment picture = (UserPictureFragment) activity.getFragmentManager().findFragmentById(R.id.userPictureFrame);
        // The expected skin is the next index, wrapping to 0 after the last: with four skin
        // colours and current skin 3 it is 0.
        final int skin = (activity.getCurrentSkin() + 1) % activity.getResources().getIntArray(R.array.skinsMainColors).length;
        // The menu is opened without animation and the looper run for a second so its buttons are
        // shown and clickable.
        picture.getFloatingMenu().open(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.menu_skin).performClick();
        ((EditText) activity.findViewById(R.id.input_user_text)).setText("Call me back");
        picture.getFloatingMenu().close(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The ringtone and skin are expected as quoted strings, matching the String fields of
        // PhoneDTO.
        Callable<Boolean> sent = new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String profile = profileOnBackend();
                return profile.contains("\"skin\":\"" + skin + "\"") && profile.contains("\"ringtone\":\"" + R.raw._03_watch_me + "\"")
                        && profile.contains("\"textMsg\":\"Call me back\"");
            }
        };
        idleUntil(sent);
        assertTrue(sent.call());
        assertEquals(skin, prefs.getInt("profile_skin_color", -1));
    }

    @Test
    public void theTextButtonOpensTheEditorWithTheKeyboardShown() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.editProfile).performClick();
        UserPictureFragment picture = (UserPictureFragment) activity.getFragmentManager().findFragmentById(R.id.userPictureFrame);
        picture.getFloatingMenu().open(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        activity.findViewById(R.id.menu_text).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Focus and the shown soft input are checked separately, since a focused field does not by
        // itself mean the keyboard is up.
        assertTrue(activity.findViewById(R.id.input_user_text).hasFocus());
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }
}

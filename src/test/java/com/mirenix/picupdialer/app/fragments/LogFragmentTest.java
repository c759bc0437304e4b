/*
 * Seeds two calls from an hour ago, then puts an empty picture file into PicUp/.logPictures under
 * the public Pictures directory and stores a text for it in the UserTextLog preferences. The
 * picture's modified time is set five seconds after Dana's call. It opens page 0 of MainActivity
 * to show the LogFragment and waits for the list to have an adapter. Dana's row must then show the
 * text and the picture, and Avi's row must hide the picture.
 */
package com.mirenix.picupdialer.app.fragments;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.MainActivity;
import com.mirenix.picupdialer.app.PhoneBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import static com.mirenix.picupdialer.stubs.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogFragmentTest {

    @Test
    public void lastCallsShowWithThePictureAndTextExchanged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("il");
        PhoneBook.setUp();
        // Both calls are an hour old and Avi's is a minute older than Dana's, so Dana's row comes
        // first.
        long call = System.currentTimeMillis() - 3600000;
        PhoneBook.addCall("+972501234567", "Dana", call, CallLog.Calls.INCOMING_TYPE);
        PhoneBook.addCall("+972521112222", "Avi", call - 60000, CallLog.Calls.OUTGOING_TYPE);
        // the picture Dana sent with her call, saved as the push service delivered it
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PicUp/.logPictures");
        pictures.mkdirs();
        File picture = new File(pictures, "IMG_20261213_010000501234567.png");
        picture.createNewFile();
        // The modified time lies 5 seconds after Dana's call and 65 seconds after Avi's, and the
        // test expects that to tie the picture to Dana's row only.
        picture.setLastModified(call + 5000);
        // The key has to be the exact absolute path of the picture file, so it is taken from the
        // same File object.
        context.getSharedPreferences("UserTextLog", Context.MODE_PRIVATE).edit().putString(picture.getAbsolutePath(), "Hello from Dana").apply();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.OpenPage(0);
        // Running the queued main-looper work lets the page change finish, so the fragment looked
        // up next exists.
        shadowOf(Looper.getMainLooper()).idle();
        final LogFragment log = (LogFragment) activity.getFragmentManager().findFragmentById(R.id.logFrame);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return log.GetLogListView().getAdapter() != null;
            }
        });
        ListView list = log.GetLogListView();
        // The count of 3 is the two seeded calls plus one trailing row.
        assertEquals(3, list.getAdapter().getCount());   // two calls and "more calls"
        View dana = list.getAdapter().getView(0, null, list);
        assertEquals("Dana", ((TextView) dana.findViewById(R.id.logName)).getText().toString());
        assertEquals("Hello from Dana", ((TextView) dana.findViewById(R.id.logUserText)).getText().toString());
        assertEquals(View.VISIBLE, dana.findViewById(R.id.logPicUpPhoto).getVisibility());
        View avi = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, avi.findViewById(R.id.logPicUpPhoto).getVisibility());
    }
}

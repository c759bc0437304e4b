/*
 * Registers Avi with the StandIns backend, seeds the phone book, builds MainActivity and reads the
 * favourites and recents fragments through their grid adapters. It waits until both grids have
 * adapters, Avi heads favourites and his number is in the activity's registered map. It then
 * checks the order of the cells, taps the first favourite and checks that GlobalObject records Avi
 * as the outgoing callee and as a PicUp user. Finally it triggers a reload with
 * informContactsMayChanged, waits for the map to be refilled and repeats the tap.
 */
package com.mirenix.picupdialer.app.fragments;

import android.content.Context;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.GridView;
import android.widget.TextView;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.GlobalObject;
import com.mirenix.picupdialer.app.MainActivity;
import com.mirenix.picupdialer.app.PhoneBook;
import com.mirenix.picupdialer.app.constant.NetworkConstants;
import com.mirenix.picupdialer.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static com.mirenix.picupdialer.stubs.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    /**
     * Asks the adapter for a fresh cell view, with no recycled view, and returns its contactName
     * text, so the check does not depend on the grid having been laid out.
     */
    private static String cell(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.contactName)).getText().toString();
    }

    @Test
    public void favouritesAndRecentsShowThePhonesContactsAndCalls_tapStartsAPicUpCall_alsoAfterACall() throws Exception {
        StandIns.start();
        // Avi is registered on the backend before the activity starts, so the registered-numbers
        // check can find him.
        StandIns.request(NetworkConstants.SERVER_URL + "/register", "r=reg-avi&n=Avi&p=%2B972521112222");
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("il");
        PhoneBook.setUp();
        PhoneBook.addContact(1, "Dana", "+972501234567");
        PhoneBook.addContact(2, "Avi", "+972521112222");
        long now = System.currentTimeMillis();
        // The unnamed incoming call is at now, the newest of the four, so it is expected first in
        // recents and shown by its number; with two calls to Avi against one from Dana, favourites
        // is expected to show Avi then Dana.
        PhoneBook.addCall("+972549999999", null, now, CallLog.Calls.INCOMING_TYPE);
        PhoneBook.addCall("+972521112222", "Avi", now - 60000, CallLog.Calls.OUTGOING_TYPE);
        PhoneBook.addCall("+972521112222", "Avi", now - 120000, CallLog.Calls.OUTGOING_TYPE);
        PhoneBook.addCall("+972501234567", "Dana", now - 180000, CallLog.Calls.MISSED_TYPE);

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ContactsFragment favourites = (ContactsFragment) activity.getFragmentManager().findFragmentById(R.id.favouritesFrame);
        final ContactsFragment recents = (ContactsFragment) activity.getFragmentManager().findFragmentById(R.id.recentsFrame);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return recents.getGrid().getAdapter() != null && favourites.getGrid().getAdapter() != null
                        && "Avi".equals(cell(favourites.getGrid(), 0)) && activity.m_ContactsRegisteredMap != null
                        && activity.m_ContactsRegisteredMap.containsKey("521112222");
            }
        });
        assertEquals("Dana", cell(favourites.getGrid(), 1));
        assertEquals("+972549999999", cell(recents.getGrid(), 0));

        // Clicking the view returned by getView runs the click handler the adapter attached to it,
        // with no grid layout needed.
        favourites.getGrid().getAdapter().getView(0, null, favourites.getGrid()).performClick();
        assertEquals("Avi", GlobalObject.getInstance().GetOutgoingName());
        assertEquals("user_on_picup", GlobalObject.getInstance().getIsPicUpUser());

        // after a call the lists are loaded again, and the callee is still known to use PicUp
        activity.informContactsMayChanged();
        // Without this pause, the poll below could see the key left over from before the reload
        // and pass before the map has been refilled.
        Thread.sleep(300);   // the reload empties the registered map first
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.m_ContactsRegisteredMap.containsKey("521112222");
            }
        });
        // A second tap on the refilled list checks that Avi is still marked as a PicUp user.
        favourites.getGrid().getAdapter().getView(0, null, favourites.getGrid()).performClick();
        assertEquals("user_on_picup", GlobalObject.getInstance().getIsPicUpUser());
    }
}

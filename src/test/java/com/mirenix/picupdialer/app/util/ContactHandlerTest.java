/*
 * Checks that ContactHandler reads the call log and the phone book through content providers and
 * marks each top number Yes or No by asking the server. It also checks that updateDatabase writes
 * a top list and an other list into ContactsDataSource. The nested Phone provider is registered
 * for both authorities and answers from fixed rows. The SIM country is set to il, and only Dana is
 * registered on the server before the handler runs.
 */
package com.mirenix.picupdialer.app.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.mirenix.picupdialer.app.constant.NetworkConstants;
import com.mirenix.picupdialer.app.database.ContactsDataSource;
import com.mirenix.picupdialer.app.model.ContactNumber;
import com.mirenix.picupdialer.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactHandlerTest {

    // The call log (newest first) and the phone book the device would have.
    public static class Phone extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection, and MatrixCursor.addRow throws unless a
            // row has exactly as many values as there are columns. The rows below therefore assume
            // a three-column call-log query and a four-column contact lookup. Any other uri gets
            // an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getAuthority().equals(CallLog.AUTHORITY)) {
                // 0541112223 appears twice, yet the expected map and lists hold each number once,
                // so the handler is expected to merge duplicates.
                for (String number : new String[] { "053-123-4567", "0549998887", "0541112223", "0541112223" }) {
                    cursor.addRow(new Object[] { number, null, 1 });
                }
            } else if (uri.getLastPathSegment().equals("+972541112223")) {
                cursor.addRow(new Object[] { 1, "Dana", 2, 0 });
            } else if (uri.getLastPathSegment().equals("+972549998887")) {
                cursor.addRow(new Object[] { 2, "Eli", 2, 0 });
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void registeredContactsAreMarkedAndTheListsCached() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(Phone.class).create(CallLog.AUTHORITY);
        Robolectric.buildContentProvider(Phone.class).create(ContactsContract.AUTHORITY);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("il");
        StandIns.start();
        // Dana is registered with dashes. The map key 541112223 shows the check is expected to
        // compare bare digits without the leading zero.
        StandIns.request(NetworkConstants.SERVER_URL + "/register", "r=reg-dana&n=Dana&p=054-111-2223");

        ContactHandler handler = new ContactHandler(context);
        handler.loadTopContacts();
        // The map is taken before the check runs and read after it, so the handler must fill this
        // same instance rather than replace it.
        final Map registered = handler.getContactsRegisteredMap();
        handler.checkIfContactsAreRegister();
        // The unnamed 531234567 is the key the test waits for as the sign that the check has
        // finished.
        StandIns.idleUntil(() -> registered.containsKey("531234567"));

        assertEquals("Yes", registered.get("541112223"));
        assertEquals("No", registered.get("549998887"));
        assertEquals("No", registered.get("531234567"));

        ContactHandler.updateDatabase(context);
        // The wait is on the other list, which ends with one entry: the unnamed number in
        // international form. The named contacts land in the top list.
        StandIns.idleUntil(() -> names(context, false).size() == 1);
        assertEquals("[Dana, Eli]", names(context, true).toString());
        assertEquals("[+972531234567]", names(context, false).toString());
    }

    /**
     * Opens the top or other table as chosen, collects every contact's mName in the order the
     * source returns them, and closes the source.
     */
    private static List<String> names(Context context, boolean top) throws Exception {
        ContactsDataSource source = new ContactsDataSource(context, top);
        List<String> names = new ArrayList<String>();
        for (ContactNumber contact : source.getAllContacts()) {
            names.add(contact.mName);
        }
        source.close();
        return names;
    }
}

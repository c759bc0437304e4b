/*
 * A ContentProvider registered for both the call-log and contacts authorities. It is backed by two
 * static row lists that tests fill through addContact and addCall. query picks rows by URI: the
 * call-log authority gives every call, a phone_lookup path gives contacts whose numbers share the
 * last 9 digits, and any other contacts URI gives every contact. Selection, arguments and sort
 * order are ignored. Requested columns are copied into a MatrixCursor, and a column a row lacks
 * comes back null.
 */
package com.mirenix.picupdialer.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's contacts and call log for the tests: answers the call log, phone lookups by number
 * and the list of phone numbers, each row as a map from column name to value.
 */
public class PhoneBook extends ContentProvider {

    /**
     * Static so the provider instances and the tests share the same rows. setUp clears them, since
     * they would otherwise carry over between tests.
     */
    public static final List<Map<String, Object>> contacts = new ArrayList<Map<String, Object>>();
    public static final List<Map<String, Object>> calls = new ArrayList<Map<String, Object>>();

    public static void setUp() {
        contacts.clear();
        calls.clear();
        // One instance per authority, both reading the same static lists.
        Robolectric.buildContentProvider(PhoneBook.class).create(CallLog.AUTHORITY);
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
    }

    public static void addContact(long id, String name, String number) {
        Map<String, Object> row = new HashMap<String, Object>();
        // One contact row answers for several tables' column names: _id and contact_id, number and
        // data1. type 2 and photo_id 0 are fixed for every row.
        row.put("_id", id);
        row.put("contact_id", id);
        row.put("display_name", name);
        row.put("number", number);
        row.put("data1", number);
        row.put("type", 2);
        row.put("photo_id", 0);
        contacts.add(row);
    }

    /** Calls are added newest first, as the call log lists them. */
    public static void addCall(String number, String name, long date, int type) {
        Map<String, Object> row = new HashMap<String, Object>();
        // Ids run 1, 2, 3 in insertion order, stored as long.
        row.put("_id", (long) calls.size() + 1);
        row.put("number", number);
        row.put("name", name);
        row.put("date", date);
        row.put("type", type);
        calls.add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any contacts URI other than phone_lookup falls through to every contact.
        List<Map<String, Object>> rows = contacts;
        if (uri.getAuthority().equals(CallLog.AUTHORITY)) {
            rows = calls;
        } else if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            rows = new ArrayList<Map<String, Object>>();
            // Numbers match on their last 9 digits, so +972521112233 and 0521112233 both reduce to
            // 521112233.
            String wanted = last9(uri.getLastPathSegment());
            for (Map<String, Object> contact : contacts)
                if (last9((String) contact.get("number")).equals(wanted))
                    rows.add(contact);
        }
        // Each row is sized by the projection's length, so callers must name their columns; a null
        // projection fails.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * Keeps only digits and then at most the last 9. Shorter numbers come back whole, e.g. "12-34"
     * gives 1234.
     */
    private static String last9(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return digits.substring(Math.max(0, digits.length() - 9));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

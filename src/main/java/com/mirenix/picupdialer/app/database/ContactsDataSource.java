/*
 * Stores one of two contact lists in a SQLite database, contacts.db, which has a "top" table and a
 * "recent" table. Each instance is tied to one table by the constructor flag. createNewContactList
 * swaps the whole table in one transaction, and a static flag per table tells other code, through
 * isWritingToTop or isWritingToRecent, that a swap is running. getAllContacts reads the rows back
 * in insertion order, and photos round-trip as PNG bytes.
 */
package com.mirenix.picupdialer.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.mirenix.picupdialer.app.model.ContactNumber;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Caches the top (true) or recent (false) contact list in SQLite, in the order it was given.
 */
public class ContactsDataSource {

    private static final String DATABASE_NAME = "contacts.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_TOP = "top_contacts";
    private static final String TABLE_RECENT = "recent_contacts";
    /**
     * The order here matches the column indexes 0 to 3 that getAllContacts reads.
     */
    private static final String[] COLUMNS = { "contact_id", "name", "number", "photo" };

    /**
     * The flags are static so every instance and caller sees them, and volatile so a reading
     * thread sees the writer's latest value.
     */
    private static volatile boolean writingToTop = false;
    private static volatile boolean writingToRecent = false;

    private final SQLiteDatabase mDatabase;
    private final String mTable;
    private final boolean mTop;

    /**
     * Android's unchecked SQLException is wrapped in the checked java.sql.SQLException, so callers
     * must handle a failed open.
     */
    public ContactsDataSource(Context context, boolean top) throws SQLException {
        mTop = top;
        mTable = top ? TABLE_TOP : TABLE_RECENT;
        try {
            mDatabase = new Helper(context).getWritableDatabase();
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    public static boolean isWritingToTop() {
        return writingToTop;
    }

    public static boolean isWritingToRecent() {
        return writingToRecent;
    }

    public void close() {
        mDatabase.close();
    }

    // Replaces the stored list with the given one.
    public void createNewContactList(List<ContactNumber> contacts) {
        // The flag is raised before the transaction starts and cleared in the finally block, so it
        // drops even when an insert throws.
        setWriting(true);
        mDatabase.beginTransaction();
        try {
            // All old rows are deleted first. With AUTOINCREMENT the new rows still get higher _id
            // values, so their order matches the list's.
            mDatabase.delete(mTable, null, null);
            for (ContactNumber contact : contacts) {
                ContentValues values = new ContentValues();
                values.put("contact_id", contact.mId);
                values.put("name", contact.mName);
                values.put("number", contact.mNumber);
                // A contact without a photo leaves the column out, so it stores NULL and getBlob
                // reads null back.
                if (contact.mPhoto != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect.
                    contact.mPhoto.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    values.put("photo", bos.toByteArray());
                }
                mDatabase.insert(mTable, null, values);
            }
            // If anything above throws, this line is skipped and endTransaction rolls back,
            // leaving the old list in place.
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
            setWriting(false);
        }
    }

    public List<ContactNumber> getAllContacts() {
        List<ContactNumber> contacts = new ArrayList<ContactNumber>();
        // Sorting by _id returns the contacts in the order createNewContactList inserted them.
        Cursor cursor = mDatabase.query(mTable, COLUMNS, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            contacts.add(new ContactNumber(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getBlob(3)));
        }
        cursor.close();
        return contacts;
    }

    private void setWriting(boolean writing) {
        if (mTop) {
            writingToTop = writing;
        } else {
            writingToRecent = writing;
        }
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // two data sources may open the new database at once: the second finds the tables made
            for (String table : new String[] { TABLE_TOP, TABLE_RECENT }) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                        + "name TEXT, number TEXT, photo BLOB)");
            }
        }

        /**
         * Only version 1 exists, so there is nothing to migrate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

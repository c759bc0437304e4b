/*
 * Temporarily replaces ringtones and later puts the originals back. For one phone number, swap
 * finds every matching contact, records each contact's current custom ringtone once in
 * mOldRingtone, then writes the new one. restore writes each recorded value back and empties the
 * map. swapDefault and restoreDefault do the same for the device's default ringtone through
 * RingtoneManager, remembering the original only on the first swap. The per-contact methods lock
 * on the map, while the default-ringtone methods lock on the instance.
 */
package com.mirenix.picupdialer.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import com.mirenix.picupdialer.utils.Utils;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class SwapRingtone {
	public static final String TAG = SwapRingtone.class.getSimpleName();
	// Stored for contacts that had no custom ringtone
	public static final String NULL = "NULL";
	/**
	 * Maps each contact's lookup URI to the ringtone it had before its first swap; filled by swap
	 * and emptied by restore.
	 */
	protected Map<Uri, String> mOldRingtone;
	/**
	 * Original device default, or NULL if it was silent; null means nothing has been saved yet.
	 */
	protected String mDefaultRingtone;
	protected String mNewDefaultRingtone;
	protected String mContactNumber;
	protected Context mContext;

	public SwapRingtone(Context context, String contactNumber)
	{
		mContext = context;
		mContactNumber = contactNumber;
		mOldRingtone = new ConcurrentHashMap<Uri, String>();
		mDefaultRingtone = null;
		mNewDefaultRingtone = null;
	}

	/**
	 * Preloads the saved default pair so restoreDefault can act without a swapDefault on this
	 * instance; a non-null defaultRingtone also stops swapDefault from reading the device default.
	 */
	public SwapRingtone(Context context, String defaultRingtone, String newDefaultRingtone)
	{
		mContext = context;
		mContactNumber = null;
		mOldRingtone = new ConcurrentHashMap<Uri, String>();
		mDefaultRingtone = defaultRingtone;
		mNewDefaultRingtone = newDefaultRingtone;
	}

	public void swap(String newCustomRingtone) {
		Cursor cursor = null;
		synchronized (mOldRingtone) {
			// Several contacts can share the number, so each returned row is handled in the loop.
			Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mContactNumber));
			String[] mPhoneNumberProjection =   new String[] {
					Contacts._ID,
					Contacts.LOOKUP_KEY,
					Contacts.CUSTOM_RINGTONE
			};
			try {
				cursor = mContext.getContentResolver().query(contactUri, mPhoneNumberProjection, null, null, null);
				final int contactIdIdx = cursor.getColumnIndex(Contacts._ID);
				final int lookupIdx = cursor.getColumnIndex(Contacts.LOOKUP_KEY);
				final int ringtoneIdx = cursor.getColumnIndex(Contacts.CUSTOM_RINGTONE);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					final long contactId = cursor.getLong(contactIdIdx);
					final String lookupKey = cursor.getString(lookupIdx);

					Uri contactUpdateUri = Contacts.getLookupUri(contactId, lookupKey);

					final String ringtone = cursor.getString(ringtoneIdx);

					if (contactUpdateUri != null) {
						// Keeps only the first original; otherwise a second swap would record the
						// first swap's ringtone and restore would bring that back instead.
						if (!mOldRingtone.containsKey(contactUpdateUri)) {
							if (ringtone == null) {
								// ConcurrentHashMap rejects null values, hence the marker.
								mOldRingtone.put(contactUpdateUri, NULL);
							} else {
								mOldRingtone.put(contactUpdateUri, ringtone);
							}
						}
						changeCustomRingtone(contactUpdateUri, newCustomRingtone);
					} else {
						Log.e(TAG, "Could not find contact");
					}
					cursor.moveToNext();
				}
			} catch (Exception e) {
				Utils.LogTheError(mContext, TAG, e.toString(), e.getStackTrace()[0].getLineNumber());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	public void restore() {
		synchronized (mOldRingtone) {
			final Iterator<Entry<Uri, String>> it = mOldRingtone.entrySet().iterator();
			while (it.hasNext()) {
				final Map.Entry<Uri, String> pairs = it.next();
				changeCustomRingtone(pairs.getKey(), pairs.getValue());
			}
			// Clearing lets a later swap record fresh originals.
			mOldRingtone.clear();
		}
	}

	private void changeCustomRingtone(final Uri contactUri, final String ringtone) {
		synchronized (mOldRingtone) {
			ContentValues values = new ContentValues();
			// Clearing the column makes the contact fall back to the device default.
			if ((ringtone == null) || ringtone.equals(NULL)) {
				values.putNull(Contacts.CUSTOM_RINGTONE);
			} else {
				values.put(Contacts.CUSTOM_RINGTONE, ringtone);
			}
			mContext.getContentResolver().update(contactUri, values, null, null);
		}
	}

	public synchronized void swapDefault(String newDefaultRingtone) {
		//Save default device ringtone
		if(mDefaultRingtone == null) {
			// A silent default has no URI; it is kept as NULL and restored as silent.
			Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
			mDefaultRingtone = (defaultUri == null) ? NULL : defaultUri.toString();
			Log.d(TAG, "Default ringtone is saved");
		}
		mNewDefaultRingtone = newDefaultRingtone;
		//Set new default ringtone
		Uri newRingtoneUri = Uri.parse(mNewDefaultRingtone);
		RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, newRingtoneUri);
		Log.d(TAG, "Default ringtone was changed from " + mDefaultRingtone + " to " + mNewDefaultRingtone);
	}

	public synchronized void restoreDefault() {
		// String.valueOf turns a silent current default into "null", which never equals the URI
		// this class set, so nothing is restored in that case.
		String curDefaultRingtone = String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE));
		// Restores only if the device still uses the ringtone set here, so a default the user
		// picked in the meantime is kept.
		if (mDefaultRingtone != null && mNewDefaultRingtone != null && curDefaultRingtone.equals(mNewDefaultRingtone)) {
			Uri oldRingtoneUri = NULL.equals(mDefaultRingtone) ? null : Uri.parse(mDefaultRingtone);
			RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, oldRingtoneUri);
			Log.d(TAG, "Default ringtone restored to " + mDefaultRingtone);
		}
		// Reset in every case, so the next swapDefault saves the default that is current at that
		// time.
		mDefaultRingtone = null;
		mNewDefaultRingtone = null;
	}
	
	public String getDefaultRingtone()
	{
		return mDefaultRingtone;
	}
	
	public String getNewRingtone()
	{
		return mNewDefaultRingtone;
	}
}

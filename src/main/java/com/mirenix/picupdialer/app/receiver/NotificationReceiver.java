/*
 * Keeps a process-wide list of missed-call contacts that other code fills through
 * addMissedNotification and reads by size and index. The list is emptied when the
 * missed-notification cancel action arrives. Every access to the list synchronizes on one static
 * lock object.
 */
package com.mirenix.picupdialer.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirenix.picupdialer.app.model.MissedContact;

import java.util.ArrayList;
import java.util.List;

public class NotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(action != null)
		{
			if(action.equals(NOTIFICATION_MISSED_CANCELLED))
			{
				synchronized(mLockMissedNotifications)
				{
					mMissedNotifications.clear();
				}
			}
			else if(action.equals(NOTIFICATION_GENERAL_CANCELLED))
			{
			}
		}
	}
	
	public static final String NOTIFICATION_MISSED_CANCELLED = "notificationMissedCancelled";
	public static final String NOTIFICATION_GENERAL_CANCELLED = "notificationGeneralCancelled";
	private static List<MissedContact> mMissedNotifications = new ArrayList<MissedContact>();
	/**
	 * getMissedLock exposes this lock so a caller can hold it across a size check and several
	 * getMissedNotification calls. Java locks are reentrant, so the methods here still work while
	 * the caller holds it.
	 */
	private static Object mLockMissedNotifications = new Object();
	private static Object mLockGeneralNotifications = new Object();
	public static void addMissedNotification(MissedContact contact)
	{
		synchronized(mLockMissedNotifications)
		{
			mMissedNotifications.add(contact);
		}
	}
	public static int getMissedActiveNotificationsSize()
	{
		int retVal = 0;
		synchronized(mLockMissedNotifications)
		{
			retVal = mMissedNotifications.size();
		}
		return retVal;
	}
	public static MissedContact getMissedNotification(int index)
	{
		MissedContact retVal = null;
		
		synchronized(mLockMissedNotifications)
		{
			// Out-of-range indexes, including any index after a clear, return null instead of
			// throwing.
			if(index >= 0 && index < mMissedNotifications.size())
			{
				retVal = mMissedNotifications.get(index);
			}
		}
		return retVal;
	}
	
	public static Object getMissedLock()
	{
		return mLockMissedNotifications;
	}
	
	public static Object getGeneralLock()
	{
		return mLockGeneralNotifications;
	}
}

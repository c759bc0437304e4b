/*
 * A started service that keeps the app in the foreground around a call. onCreate sets a wakeup
 * alarm that fires this service's PendingIntent 3 s after creation. onStartCommand dispatches on
 * the intent action. PICKUP shows a non-clearable notification that opens SplashActivity and
 * queues two delayed Handler messages: message 2 trims the push queue after 15 s, and message 1
 * stops the service after 2 minutes. INCOMING_CALL only records the state, and HANGUP stops at
 * once. Every stop path runs StopService, which cancels the notification and clears pending
 * messages before stopSelf.
 */
package com.mirenix.picupdialer.app.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.GlobalObject;
import com.mirenix.picupdialer.app.SplashActivity;
import com.mirenix.picupdialer.app.util.SwapRingtone;
import com.mirenix.picupdialer.utils.Utils;

/**
 * Used to keep the app always alive.
 */
public class KeepAliveService extends Service
{
	private final static String TAG = KeepAliveService.class.getSimpleName();
	public final static String PICKUP = "com.msulamy.incall.PICKUP";
	public final static String INCOMING_CALL = "com.example.incall.INCOMING_CALL";
	public final static String HANGUP = "com.example.incall.HANGUP";

	/**
	 * The last action handled, one of PICKUP, INCOMING_CALL or HANGUP. Message 2 reads it to
	 * decide whether to stop.
	 */
	private String state;
	private AlarmManager alarmMgr;

	@Override
	public IBinder onBind(final Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		//create an alarm manager
		alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		//the intent targets this service
		Intent i = new Intent(this, KeepAliveService.class);
		//create a pending intent that is fired when the alarm goes off
		PendingIntent alarmIntent = PendingIntent.getService(this, 0, i, 0);
		//set the alarm manager
		alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3*1000, alarmIntent);
	}

	/**
	 * The same id is used by startForeground and by StopService's cancel, so the two must stay
	 * equal.
	 */
	int NOTIFICATION_ID = 1234;
	Handler	handler;

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// One Handler serves the service, so a new PICKUP and a stop drop the stop messages of an
		// earlier PICKUP.
		if (handler == null) handler = new Handler() {
			public void handleMessage(Message msg)
			{
				// 1 is the two-minute stop and 2 is the 15-second queue trim; any other code also
				// stops the service.
				switch (msg.what)
				{
					case 1:
						StopService();
						break;

					case 2:
					{
						GlobalObject globalObject = GlobalObject.getInstance();
						if (globalObject != null) {
							globalObject.RemovePushQueueExceptLast();
							Log.i(TAG, "pushCount-> RemovePushQueue");
						}
						// Stops only if no later action replaced PICKUP. For example, an
						// INCOMING_CALL within 15 s keeps the service alive until message 1 fires
						// at 120 s.
						if (state.equals(PICKUP))
							StopService();
					}
					break;

					default:
						StopService();
						break;
				}
			}
		};

		try {
			Log.i(TAG, "Got intent: " + intent.getAction());
			String action = intent.getAction();
			if (action.equals(PICKUP)) {
				state = action;

				Intent startIntent = new Intent(KeepAliveService.this, SplashActivity.class);
				startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pendIntent = PendingIntent.getActivity(
						KeepAliveService.this, 0, startIntent, 0);

				Notification notice = new Notification(R.drawable.ic_stat_gcm, "PicUp", System.currentTimeMillis());

				notice.setLatestEventInfo(this, "PicUp", "PicUp - Snap a photo, Dial a friend", pendIntent);
				// The user cannot clear the notification; it goes away only through cancel in
				// StopService.
				notice.flags |= Notification.FLAG_NO_CLEAR;
				startForeground(NOTIFICATION_ID, notice);

				handler.removeCallbacksAndMessages(null);
				// 2*60*1000 = 120000 ms and 15*1000 = 15000 ms, so message 2 is always handled
				// before message 1.
				handler.sendEmptyMessageDelayed(1, 2*60*1000);
				handler.sendEmptyMessageDelayed(2, 15*1000);  //auto remove incoming push from the push queue
			}
			else if (action.equals(INCOMING_CALL)) {
				state = action;
			}
			else if (action.equals(HANGUP)) {
				state = action;
				StopService();
			}
		}
		catch (Exception ex) {
			// The log records the line number of the top stack frame. The method still returns
			// START_STICKY after an error.
			Utils.LogTheError (null, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
		}

		// Asks the system to recreate the service if its process is killed. onCreate then
		// schedules the 3 s alarm again.
		return Service.START_STICKY;
	}

	/**
	 * Restores the swapped ringtone and its default, writes the string "null" to both preference
	 * keys, and clears the GlobalObject reference. A second call therefore finds no SwapRingtone
	 * and does nothing.
	 */
	public void RestorDefaultRingtone ()
	{
		GlobalObject globalObject = GlobalObject.getInstance();
		if (globalObject != null)
		{
			SwapRingtone swapRingtone = globalObject.GetSwapRingtoneRef();
			if (swapRingtone != null) {
				swapRingtone.restore ();
				swapRingtone.restoreDefault();
				SharedPreferences myPrefs = getSharedPreferences("PicUpPreferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = myPrefs.edit();
				editor.putString("DefaultRingtone", "null").commit();
				editor.putString("NewRingtone", "null").commit();
				globalObject.SetSwapRingtoneRef(null);
			}
		}
	}

	/**
	 * Clears every pending Handler message, so neither delayed stop can run against a service that
	 * is already stopping.
	 */
	void StopService()
	{
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		nm.cancel(NOTIFICATION_ID); // Cancel the notification
		handler.removeCallbacksAndMessages(null);

		stopSelf(); // Stop the service
	}

}

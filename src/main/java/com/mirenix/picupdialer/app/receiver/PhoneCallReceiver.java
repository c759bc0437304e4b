/*
 * Shows a full-screen overlay over the system call screen for incoming calls and hands calls
 * answered through it to AnswerActivity. onReceive reacts only while GlobalObject reports no call
 * in progress. On the first ringing broadcast it registers a single PhoneListener with
 * TelephonyManager, which then follows every later call by pairing its last stored state with each
 * new one. On a new ring the listener builds the overlay when the caller matches the last push in
 * GlobalObject or when the setAsDefaultDialer preference is on: push calls get the app's own
 * looping ringtone at the pushed volume and the pushed name, picture and text, while other callers
 * are looked up in the contacts. Answering starts AnswerActivity after a second, an unanswered
 * push call with a picture posts a missed-call notification, and the overlay is removed through
 * delayed handler posts. Static fields and the GlobalObject singleton carry state between the
 * receiver, the listener, its background tasks and AnswerActivity.
 */
package com.mirenix.picupdialer.app.receiver;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.AnswerActivity;
import com.mirenix.picupdialer.app.GlobalObject;
import com.mirenix.picupdialer.app.MainActivity;
import com.mirenix.picupdialer.app.adapter.MessagesOptionsArrayAdapter;
import com.mirenix.picupdialer.app.interfaces.AnswerCallBacks;
import com.mirenix.picupdialer.app.interfaces.ImageHandler;
import com.mirenix.picupdialer.app.model.MissedContact;
import com.mirenix.picupdialer.app.network.ImageHandlerImpl;
import com.mirenix.picupdialer.app.network.MessageDTO;
import com.mirenix.picupdialer.app.service.KeepAliveService;
import com.mirenix.picupdialer.app.service.LocationService;
import com.mirenix.picupdialer.app.util.BitmapHandler;
import com.mirenix.picupdialer.app.util.CustomFontsLoader;
import com.mirenix.picupdialer.app.util.DeviceHandler;
import com.mirenix.picupdialer.app.util.NotificationHandler;
import com.mirenix.picupdialer.app.util.ScalingUtilities;
import com.mirenix.picupdialer.app.util.SendSMS;
import com.mirenix.picupdialer.app.util.SkinsHandler;
import com.mirenix.picupdialer.app.util.SmsSender;
import com.mirenix.picupdialer.utils.MixPanel;
import com.mirenix.picupdialer.utils.Utils;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

//=================================================
@SuppressLint("NewApi")
public class PhoneCallReceiver extends BroadcastReceiver
{
	private final static String TAG = "PhoneCallReceiver";
	
	/**
	 * Set to the context of each broadcast; the listener keeps its own copy from the broadcast
	 * that created it.
	 */
	static Context context = null;
	/**
	 * Created on the first ringing broadcast and registered with TelephonyManager; the null check
	 * in onReceive keeps later broadcasts from registering a second listener, so this one instance
	 * handles the call states of every following call.
	 */
	static PhoneListener phoneListener = null;
	/**
	 * Cleared on each broadcast and passed to Utils.changeIcon when the overlay's mute button is
	 * tapped.
	 */
	private static boolean muteState = false;

	/**
	 * Raw state from the latest onCallStateChanged callback; it starts at 0, the value of
	 * CALL_STATE_IDLE, so getPhoneState reports idle before any callback.
	 */
	private static int mPhoneState;
	/**
	 * Set to true when the invite text message is sent from the overlay; nothing in this class
	 * sets it back to false.
	 */
	public static boolean SMSsend = false;

	// =================================================
	@Override
	public void onReceive(Context context, Intent intent)
	{
        // Both static fields are refreshed on every broadcast, whatever its state.
        muteState = false;
        PhoneCallReceiver.context = context;

		GlobalObject globalObject = GlobalObject.getInstance();
		if (globalObject != null)
		{
			// The listener flags a call in progress as soon as the state leaves idle, so once a
			// call is under way further broadcasts are ignored here and only the listener follows
			// the call until it goes back to idle.
			if (!globalObject.getIsCallInProgress())
			{
				try
				{
					Bundle bundle = intent.getExtras();
					Log.i(TAG, "onReceive: " + intent.getAction());

					if (bundle != null)
					{
						// A missing EXTRA_STATE gives null here, and the equals call then throws;
						// the catch below logs it and no listener is registered for this
						// broadcast.
						String state = bundle.getString(TelephonyManager.EXTRA_STATE);
						if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
						{
							TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
							if (phoneListener == null)
							{
								Log.i(TAG, "Incoming call received -------------------------------------------------");
								phoneListener = new PhoneListener(context, intent);
								// Registering for LISTEN_CALL_STATE makes TelephonyManager report
								// the current state at once, so the new listener, whose last state
								// starts as idle, sees the idle-to-ringing change for the call
								// that triggered this broadcast.
								telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
							}
						}
						else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
						{
							//When Offhook Phone is Received.
						}
						else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
						{
							//When Call is not Received.
						}
					}

				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					Log.e(TAG, "Exception object: " + ex);
					// Utils.LogTheError gets the message and the line number of the top stack
					// frame.
					Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
				}
			}
		}

		return;
	}
		

	//=================================================
	public static int getPhoneState()
	{
		return mPhoneState;
	}

	/**
	 * Per-call logic: follows state changes, builds and removes the overlay window, plays or
	 * silences the ringtone and hands an answered call to AnswerActivity. One instance serves all
	 * calls, so fields written during one call carry over to the next unless createPreCallView or
	 * the state handlers reset them.
	 */
	@SuppressLint("NewApi")
	private static class PhoneListener extends PhoneStateListener
	{
		private final String TAG = "PhoneListener";
		private  Context context;
		/**
		 * Static and reassigned by each constructor; shared by the ring muting, the volume changes
		 * and the in-call buttons.
		 */
		private static AudioManager audioManager = null;
		/**
		 * True from the moment the overlay is set up until removePreCallView runs.
		 */
		private static boolean alreadyAnswered = false;
		private View preCallView = null;
		/**
		 * Marks that PlaySoundTask changed the music volume, so StopPlayingRingtone puts
		 * prev_volume_music back only when a change was made, and only once.
		 */
		private boolean volume_was_set = false;
		// Set by StopPlayingRingtone, so a PlaySoundTask that gets its player only afterwards
		// does not start it.
		private boolean ringtoneStopped = false;
		/**
		 * Music volume carried in the push data, stored in createPreCallView and restored when the
		 * app's ringtone stops.
		 */
		private int prev_volume_music;
		/**
		 * Ringer mode read in stopRinger or createPreCallView; the app's own ringtone is only
		 * started when it equals RINGER_MODE_NORMAL.
		 */
		private int ringer_mode;
		/**
		 * Static, so the guard holds across calls: addView runs only while it is false, and the
		 * delayed removal and the error path only remove the view while it is true.
		 */
		static boolean viewAdded = false;
		static WindowManager windowManager = null;
		/**
		 * Static player for the app's ringtone; PlaySoundTask assigns it on a background thread
		 * and StopPlayingRingtone releases it and sets it to null.
		 */
		private static MediaPlayer mediaPlayer = null;
		/**
		 * True while StopPlayingRingtone has muted STREAM_RING for a call not from a push;
		 * removePreCallView unmutes the stream and clears it.
		 */
		private static boolean mIsStreamRingMuted = false;
        /**
         * Fade length in ms for the overlay controls when a call is answered; the after-answer row
         * is shown ANIMATION_DURATION + 200 = 600 ms later.
         */
        private static final int ANIMATION_DURATION = 400;
        /**
         * Length in ms of each colour/grayscale cross-fade of the photo and of the background
         * gradient animation.
         */
        private static final int GRAYSCALE_TRANSITION_DURATION = 1000;
		/**
		 * Set by the first tap of the answer button or by AnswerTheCall; it stops the photo loop
		 * and turns the next answer tap into an end-call tap.
		 */
		private boolean callAnswered;
		private ImageView buttonAnswer;
		private ImageView buttonMessage;
		private ImageView buttonMute;
		private ImageView buttonX;

		WindowManager.LayoutParams params;
		/**
		 * Set when the answer button has already run animateViews, so AnswerTheCall does not run
		 * it a second time.
		 */
		private boolean alreadyAnimated;
		/**
		 * Canned replies from R.array.smsMessages_array; the list shown in the overlay is built
		 * from this same list, so an item position indexes it directly.
		 */
		private ArrayList<String> textMessagesArrayList;
		private int m_prev_volume_ringer;
		private MainActivity m_MainActivity;
		private TextView txContactName;
		private RelativeLayout inviteLayout;
		private TextView inviteText;
		private boolean showInviteOnActivity;
		/**
		 * One of user_picup_unknown, user_on_picup, user_not_on_picup or user_not_a_cell_phone,
		 * set by CheckIfUserOnPicUp and sent to AnswerActivity as the INVITE extra.
		 */
		private String isUserOnPicUp;
		private String textToShow;
		private TextView callingText;
		private String nameToDisplay;
		private ImageView imageContact;
    	private TextView txtMsg;
		private Typeface robotoThin;
		private Typeface roboto;
        private MaterialRippleLayout answerRipple;
		private boolean firstMute;

		/**
		 * True after a ringing call shown in the overlay goes off hook; while set, a repeated
		 * off-hook state brings AnswerActivity to the front and a new ring is ignored. Cleared
		 * when the call goes idle.
		 */
		private boolean mInCall = false;
		/**
		 * State from the previous callback; the switch in onCallStateChanged reads each change as
		 * a pair of this value and the new state.
		 */
		private int mLastCallState = TelephonyManager.CALL_STATE_IDLE;
		String m_incomingNumber = "";
		String m_locationString = "";
		/**
		 * Last push taken from GlobalObject when the ring starts; it decides whether the call is
		 * from a push and supplies its name, picture, volumes and ringtone.
		 */
		private GlobalObject.PushData m_pushData = null;
		/**
		 * Cleared when a new ring starts and set when the ring ends unanswered; createPreCallView
		 * then skips the ringtone and does not add the window.
		 */
		private boolean m_AbortAll = false;
		/**
		 * True only when the last push's phone number equals the last nine digits of the incoming
		 * number.
		 */
		private boolean m_isCallFromPicup = false;
		/**
		 * Name, image and skin gathered for callers not matched to a push; AnswerTheCall passes
		 * them to AnswerActivity.
		 */
		private String m_ContactNotOnPicup_Name = null;
		private Bitmap m_ContactNotOnPicup_Image = null;
		private String m_ContactNotOnPicup_Skin;
		private LocationService locationService;

        /**
         * Static per-call UI flags, reset in createPreCallView and reported to
         * AnswerActivity.onWindowClosed when the overlay is removed.
         */
        private static boolean didPressDialer;
        private static boolean didPressAddPerson;
        private static boolean didPressBlueTooth;
        private static boolean speakerStatus;
        private static boolean micClicked;
        private static boolean finishedCall;

		//=================================================
		public PhoneListener(Context context, Intent InIntent)
		{
			this.context = context;
            this.alreadyAnimated = false;

			Log.i(TAG, "PhoneListener constructor");
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		    
		    locationService = new LocationService(context);
			// From Lollipop on, the overlay is a TYPE_SYSTEM_ERROR window whose flags show it over
			// the lock screen, dismiss the keyguard, turn the screen on and keep it on; on older
			// versions a TYPE_PRIORITY_PHONE window with default flags is used.
			if (Utils.HasLollipop())
			{
				params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,

						WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS |
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						PixelFormat.RGBA_8888);
			}
			else
			{
				params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.TYPE_PRIORITY_PHONE);
			}
			// Every overlay is laid out in portrait and anchored to the top of the screen.
			params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		    params.gravity = Gravity.TOP;

			robotoThin = CustomFontsLoader.getTypeface(context, CustomFontsLoader.ROBOTO_THIN);
			roboto = CustomFontsLoader.getTypeface(context, CustomFontsLoader.ROBOTO);
			firstMute  = true;
		}
		
		/**
		 * All transitions run inside this lock, which StopPlayingRingtone and PlaySoundTask's
		 * final block also take, so a ringtone start or stop cannot interleave with a state
		 * change. Only idle-to-ringing builds the overlay, ringing-to-off-hook answers through it,
		 * ringing-to-idle counts as missed or declined, and off-hook-to-idle ends the call.
		 */
		@Override
		/** callback for ringing / off-hook / idle*/
		public synchronized void onCallStateChanged(int state, String incomingNumber)
		{
            try {
                GlobalObject globalObject = GlobalObject.getInstance();
                if (globalObject != null)
                {
                    // The raw state is published before any handling, even when a branch below
                    // returns early.
                    mPhoneState = state;
                    switch (mLastCallState)
                    {
                        case TelephonyManager.CALL_STATE_IDLE:
                            if (state == TelephonyManager.CALL_STATE_OFFHOOK)//new outgoing call
                            {
                                Log.d("state", "idle --> off hook = new outgoing call");
                                Log.i(TAG, "CALL_STATE_IDLE -> CALL_STATE_OFFHOOK");
                                // An outgoing call only sets the in-progress flag; no overlay is
                                // shown.
                                globalObject.setIsCallInProgress(true);
                            }
                            else if (state == TelephonyManager.CALL_STATE_RINGING)//new incoming call
                            {
                                // m_AbortAll from the previous call must be cleared before
                                // createPreCallView checks it.
                                m_AbortAll = false;
                                Log.d("state", "idle --> ringing = new incoming call");
                                Log.i(TAG, "CALL_STATE_IDLE -> CALL_STATE_RINGING");
                                globalObject.setIsCallInProgress(true);

                                // A ring that arrives while an answered call is still marked in
                                // progress gets no overlay.
                                if (mInCall)
                                {
                                    return;
                                }

                                // A new overlay is built only when no view is held from earlier;
                                // removePreCallView clears preCallView in a step 2000 ms after it
                                // is called, so a ring that follows sooner shows none.
                                if (preCallView == null)
                                {
                                    m_incomingNumber = incomingNumber;
                                    // KeepAliveService gets INCOMING_CALL here and HANGUP when the
                                    // overlay is removed.
                                    context.startService(new Intent(KeepAliveService.INCOMING_CALL, null, context, KeepAliveService.class));

                                    Log.i(TAG, "Ringing incoming (CALL_STATE_RINGING): " + m_incomingNumber);
                                    // The push is captured before the view is built because
                                    // createPreCallView matches its number against the caller.
                                    m_pushData = globalObject.GetLastPush();

                                    //initialize views
                                    createPreCallView(m_incomingNumber, this);
                                }
                            }
                            break;

                        case TelephonyManager.CALL_STATE_RINGING:
                            if (state == TelephonyManager.CALL_STATE_OFFHOOK)//incoming call answered
                            {
                                globalObject.setIsCallInProgress(true);
                                Log.d("state", "ringing --> off hook = received: " + m_incomingNumber);
                                Log.i(TAG, "CALL_STATE_RINGING -> CALL_STATE_OFFHOOK");

                                // Only a ring that showed the overlay is handed to AnswerTheCall;
                                // mInCall is set first so a repeated off-hook callback does not
                                // answer twice.
                                if (!mInCall && preCallView != null)
                                {
                                    mInCall = true;
                                    AnswerTheCall(m_incomingNumber);
                                    if (preCallView != null)
                                    {
                                    }
                                }
                            }
                            else if (state == TelephonyManager.CALL_STATE_IDLE)//missed or declined call
                            {
                                // Setting m_AbortAll stops createPreCallView from starting a
                                // ringtone or adding the window if it has not got that far.
                                m_AbortAll = true;
                                Log.d("state", "ringing --> idle = missed call");
                                Log.i(TAG, "CALL_STATE_RINGING -> CALL_STATE_IDLE");
                                globalObject.setIsCallInProgress(false);
								// removePreCallView keeps the push until its delayed step at 2000
								// ms, so AddNotification, which runs right after, can still read
								// it.
								removePreCallView();
                                AddNotification(m_incomingNumber);
                            }
                            else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
                            {
                                Log.i(TAG, "CALL_STATE_RINGING -> CALL_STATE_OFFHOOK");
                            }
                            break;

                        // Every branch of this case ends in the return below, so mLastCallState
                        // changes only in the idle branch; during a waiting call the last state
                        // stays off hook and the next off-hook callback takes the
                        // off-hook-to-off-hook branch.
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            if (state == TelephonyManager.CALL_STATE_IDLE)//call was finished
                            {
                                Log.d("state", "off hook --> idle  = disconnected: " + m_incomingNumber);
                                globalObject.setIsCallInProgress(false);
                                Log.i(TAG, "CALL_STATE_OFFHOOK -> CALL_STATE_IDLE");
                                // The hang-up finishes AnswerActivity, drops the push, clears
                                // mInCall and asks MainActivity to refresh contacts.
                                FinishAnswerActivity();
                                ReleaseGlobalObjectMessage();
                                mInCall = false;
                                mLastCallState = TelephonyManager.CALL_STATE_IDLE;
                                if (m_MainActivity != null) {
                                    m_MainActivity.informContactsMayChanged();
                                }
                            }
                            else if (state == TelephonyManager.CALL_STATE_RINGING)
                            {
                                Log.d("state", "off hook --> ringing = another call waiting: " + incomingNumber);
                                Log.i(TAG, "CALL_STATE_OFFHOOK -> CALL_STATE_RINGING");
                                globalObject.setIsCallInProgress(true);
                            }
                            else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
                            {
                                globalObject.setIsCallInProgress(true);
                                Log.i(TAG, "CALL_STATE_OFFHOOK -> CALL_STATE_OFFHOOK");
                                // Brings the existing AnswerActivity back to the front while a
                                // call answered through the overlay continues.
                                if (mInCall)
                                {
									Intent intent = new Intent(context, AnswerActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                    context.startActivity(intent);
                                }
                            }
                            Log.d("CALL_STATE_OFFHOOK", "" + state + ", " + incomingNumber + ", " + m_incomingNumber);
                            return;
                    }
                    mLastCallState = state;
                }
            }
            catch (Exception ex)
            {
                // Any exception from the handling above, including one thrown before the inner try
                // in createPreCallView, lands here; an attached overlay is taken off the screen
                // before the error is logged.
                if (preCallView != null && viewAdded){
                    windowManager.removeView(preCallView);
                    viewAdded = false;
                    Toast.makeText(context, "Failed to handel incoming call: " + ex.toString(), Toast.LENGTH_LONG).show();
                }
                Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
                // The failed overlay is dropped and the new state kept, so the end of this call is
                // still handled and the next call builds its own overlay.
                preCallView = null;
                mLastCallState = state;
            }
		}

		
		//=================================================
		private void stopRinger()
		{
			// For push calls only, the system ring stream is muted so just the app's ringtone is
			// heard, and the ringer mode is stored for createPreCallView to compare with
			// RINGER_MODE_NORMAL.
			if (m_isCallFromPicup)
			{
				Log.i(TAG, "stopRinger");
				Log.d(TAG, DeviceHandler.getDeviceName());
				audioManager.setStreamMute(AudioManager.STREAM_RING, true);
				ringer_mode = audioManager.getRingerMode();
			}
		}
		
		//=================================================
		private void restoreRinger()
		{
			if (!m_isCallFromPicup)
			{
			}
		}

		/**
		 * Releases the screen wake lock kept in GlobalObject if it is held and clears the stored
		 * reference; FinishAnswerActivity calls it once the activity is finished.
		 */
		public void ReleaseWakeLock()
		{
			GlobalObject globalObject = GlobalObject.getInstance();
			if (globalObject != null){
				PowerManager.WakeLock screenLock = globalObject.GetScreenLock();
				if ((screenLock != null) && (screenLock.isHeld())) {
					screenLock.release();
					globalObject.SetScreenLock(null);
				}
			}
		}

		/**
		 * Removes this listener's push from GlobalObject; called on hang-up and by the delayed
		 * step of removePreCallView.
		 */
		public void ReleaseGlobalObjectMessage()
		{
			GlobalObject globalObject = GlobalObject.getInstance();
			if (globalObject != null){
				globalObject.RemovePush(m_pushData);
			}
		}

		/**
		 * Disables the keyguard and takes a full wake lock with ACQUIRE_CAUSES_WAKEUP, released at
		 * once, which turns the screen on; ON_AFTER_RELEASE keeps it on for a while after the
		 * release.
		 */
		private void UnlockScreen()
		{
			KeyguardManager keyGuardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			keyGuardManager.newKeyguardLock("MyKeyguardLock").disableKeyguard();

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");

			if (wl != null)
			{
				if (!wl.isHeld()) {
					wl.acquire();
					wl.release();
				}
			}
		}

		/**
		 * Re-enables the keyguard through a new lock with the same tag as UnlockScreen.
		 */
		private void LockScreen()
		{
			KeyguardManager keyGuardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			keyGuardManager.newKeyguardLock("MyKeyguardLock").reenableKeyguard();
		}

		/**
		 * AnswerActivity is told at once that the call finished and is finished itself 4000 ms
		 * later; the wake lock is released in that delayed step, and only when an activity existed
		 * when this method ran.
		 */
		public void FinishAnswerActivity()
		{
			AnswerCallBacks answerActivity = ((AnswerActivity) AnswerActivity.activity);
			if (answerActivity != null)
			{
				answerActivity.OnCallFinished(false);
			}

			// The activity is captured now, so the delayed step finishes this instance even if
			// AnswerActivity.activity changes in the meantime.
			final Activity activity = AnswerActivity.activity;
	        // new Handler() binds to the looper of the calling thread, which runs the delayed
	        // step.
	        Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	          public void run() {
	        	  
	        	  try 
	        	  {
					  if (activity != null) {
						  activity.finish();
						  ReleaseWakeLock();
					  }
				} catch (Exception e) 
				{
					e.printStackTrace();
					Utils.LogTheError(context, TAG, e.toString(), e.getStackTrace()[0].getLineNumber());
				}
	          }
	        }, 4000);
		}

		//=================================================
		public synchronized void StopPlayingRingtone()
		{
			Log.i(TAG, "StopPlayingRingtone");
			
			// For calls from a push, the app's own player is stopped and released, and the music
			// volume it changed is put back. For other calls, the system ring stream is muted
			// once; mIsStreamRingMuted prevents repeating it until removePreCallView unmutes the
			// stream.
			if (m_isCallFromPicup)
			{
				ringtoneStopped = true;
				if ( mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}

					// The player is released even when it is not playing and then set to null, so
					// a second call to this method does nothing to it.
					mediaPlayer.release();
					mediaPlayer = null;
				}
				if (volume_was_set) {
					// The music volume goes back to the value carried in the push, undoing
					// PlaySoundTask's change.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prev_volume_music, 0);
					volume_was_set = false;
				}
			}
			else
			{
				if ( !mIsStreamRingMuted)
				{
					audioManager.setStreamMute(AudioManager.STREAM_RING, true);
					mIsStreamRingMuted = true;
				}
			}
		}

		/**
		 * Sets silent ringer mode now and again from a separate thread 100 ms later.
		 */
		private void MakeRingerSilent()
		{
			Log.i(TAG, "MakeRingerSilent");
			
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			
	        Thread t = new Thread()
	        {
	            public void run()
	            {
	                try
	                {
	                	Thread.sleep(100);
	                	audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	                }
	                catch (InterruptedException ie)
	                {
	                	ie.printStackTrace();
	                }
	            }
	        };
	        t.start();
		}

		//=================================================
		private void AddNotification(String PhoneNumber)
		{
			// Missed-call notifications are only posted for push calls; the last push is read
			// again here because removePreCallView keeps it until its delayed step.
			if (m_isCallFromPicup)
			{
				Log.i(TAG, "AddNotification");
				
				try
				{
					GlobalObject globalObject = GlobalObject.getInstance();
					if (globalObject != null) {
						m_pushData = globalObject.GetLastPush();
						if (m_pushData != null) {
							MessageDTO dto = m_pushData.GetMessage();
							if (dto != null)
							{
								NotificationHandler notifyCntMnger = new NotificationHandler(context.getApplicationContext());
								// The entry takes the push name, the incoming number, the current
								// time and the push's getField_9 value.
								MissedContact contact = new MissedContact(dto.getName(), PhoneNumber, new Date(), dto.getField_9());
								byte[] picture = dto.getPicture();
								// A push without a picture gives no notification at all; with one,
								// the picture is decoded and cropped to 480 by 480, passed to the
								// notification and then recycled.
								if (picture != null){
									Bitmap contactImage = ScalingUtilities.decodeImage(picture, 480, 480, ScalingUtilities.ScalingLogic.CROP);
									notifyCntMnger.notifyMissedCall(contact, contactImage);
									if (contactImage != null && !contactImage.isRecycled()) {
										contactImage.recycle();
									}
								}

							}
						}
					}
				}
				catch (Exception ex)
				{
					Log.e(TAG, "AddNotification failed: " + ex.toString());
					Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
				}
			}
			
		}

		/**
		 * Decides whether this call gets the overlay, then builds it: the caller is matched to the
		 * last push, the ringtone is chosen, the window is added and every button is wired. Its
		 * early part is outside the inner try, so an exception there reaches the catch in
		 * onCallStateChanged.
		 */
		@SuppressLint("NewApi")
		private void createPreCallView(final String incomingNumber, final PhoneListener InPhoneListener)
		{
			Log.i(TAG, "createPreCallView");
			// These static flags describe one call; they are cleared here so onWindowClosed
			// reports only presses from this call.
			finishedCall  = false;
			InPhoneListener.callAnswered = false;
            InPhoneListener.alreadyAnimated = false;
            speakerStatus = false;
            micClicked = false;
            didPressDialer = false;
            didPressAddPerson = false;
            didPressBlueTooth = false;

		    MessageDTO dto = null;
		    String nineDigits = "";
		    final SharedPreferences mPreferences = context.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE);
		    GlobalObject globalObject = GlobalObject.getInstance();
		    m_isCallFromPicup = false;
		    if  (globalObject != null)
		    {
				if (m_pushData != null)
				{
					dto = m_pushData.GetMessage();
					// Only the last nine characters of the number are compared, or all of it when
					// shorter: 0123456789 gives 123456789, and 12345 stays 12345.
					nineDigits = incomingNumber.substring(Math.max(0, incomingNumber.length() - 9));
					// A match marks the call as from a push and adds one to numberOfIncomingPushes
					// in the PicUpPreferences file.
					if (dto != null && nineDigits.equals(dto.getPhoneNumber()))
					{
						m_isCallFromPicup = true;
						int numberOfIncomingPushes = mPreferences.getInt("numberOfIncomingPushes", 0);
						mPreferences.edit().putInt("numberOfIncomingPushes", numberOfIncomingPushes+1).apply();
					}
					else if (dto == null){
						Log.v(TAG, "dto was null");
					}
					else if (!nineDigits.equals(dto.getPhoneNumber()))
					{
						Log.v(TAG, "!nineDigits.equals(dto.getPhoneNumber()");
						Log.v(TAG, "nineDigits -> " + nineDigits);
						Log.v(TAG, "dto.getPhoneNumber() -> " + dto.getPhoneNumber());
					}
				}
				else
				{
					Log.v(TAG, "m_pushData was null!");
				}
            }
			else
		    {
		    	Log.v(TAG, "globalObject was null!");
		    }
			boolean setAsDefaultDialer = mPreferences.getBoolean("setAsDefaultDialer", false);

			// Calls neither from a push nor with setAsDefaultDialer on get no overlay and are left
			// to the system screen.
			if (setAsDefaultDialer || m_isCallFromPicup) {
				m_MainActivity = MainActivity.getMainActivity();
				alreadyAnswered = true;

				Log.v(TAG, "Starting window manager");

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (m_isCallFromPicup) {
					// The music volume from the push is stored first so StopPlayingRingtone can
					// restore it whatever starts afterwards.
					prev_volume_music = m_pushData.GetMusicVolume();

					// On the device excluded by toPlayPicUpRingtone the system ringer is left on
					// and the app's ringtone is not played.
					boolean playPicUpRingtone = toPlayPicUpRingtone();

					if (playPicUpRingtone) {
						stopRinger();
					}

					// The app's ringtone starts only when no player exists yet, the ring has not
					// ended, the device is not excluded and the ringer mode stored by stopRinger
					// is normal, so silent and vibrate modes stay quiet.
					if (mediaPlayer == null && !m_AbortAll && playPicUpRingtone) {
						if (ringer_mode == AudioManager.RINGER_MODE_NORMAL) {
							int ringtoneID = 0;
							try {
								// getField_4 is read as a raw resource ID; a value that is not a
								// number gives 0, and an ID that fails to load makes PlaySoundTask
								// fall back to its default resource.
								ringtoneID = Integer.parseInt(dto.getField_4());
							} catch (Exception ex) {
								ringtoneID = 0;
							}

							// Cleared before the task starts so a stop from an earlier call does
							// not cancel this ringtone.
							ringtoneStopped = false;
							// The task gets the resource ID and the push ring volume; it sets the
							// music volume to twice that value, so a ring volume of 5 gives 10.
							new PlaySoundTask().execute(ringtoneID, m_pushData.GetRingVolume());
						}
					}

					// A view supplied with the push is used as is; otherwise, and for all other
					// calls, in_call_activity is inflated below.
					preCallView = m_pushData.GetPreCallView();
				}
				else {
					preCallView = null;
					// For calls not from a push the ringer mode is stored without muting the ring
					// stream.
					ringer_mode = audioManager.getRingerMode();
				}

				if (preCallView == null) {
					preCallView = LayoutInflater.from(context).inflate(R.layout.in_call_activity, null);
					Log.i(TAG, "preCallView -> LayoutInflater");
				}

				// A ring that ended before this point gets no window and none of the wiring below.
				if (m_AbortAll) {
					Log.i(TAG, "Call hangout before getting to this point");
				} else {
					// viewAdded is static and guards against adding the same window twice. It is
					// cleared when the view is removed.
					if (preCallView != null && !viewAdded) {
						windowManager.addView(preCallView, params);
						viewAdded = true;
						Log.i(TAG, "windowManager.addView");
					}

					m_locationString = "";

					// The bottom layout, message text and answer ripple are raised above their
					// siblings so the other children do not cover them.
					RelativeLayout bottomLayout = (RelativeLayout) preCallView.findViewById(R.id.bottomLayout);
                    answerRipple = (MaterialRippleLayout)preCallView.findViewById(R.id.answerRipple);
					bottomLayout.bringToFront();
					txtMsg = (TextView)preCallView.findViewById(R.id.textMsgView);
                    txtMsg.bringToFront();
                    answerRipple.bringToFront();

                    /* speaker button after answer */
                    final ImageView speakerButtonAfterAnswer = (ImageView) preCallView.findViewById(R.id.speakerButtonAfterAnswer);
                    final MaterialRippleLayout speakerRippleAfterAnswer = (MaterialRippleLayout)preCallView.findViewById(R.id.speakerRippleAfterAnswer);
                    // Each tap sets MODE_IN_CALL and flips the speakerphone: turning it on shows a
                    // persistent ripple, turning it off a short fading one. speakerStatus tracks
                    // the state and is reported to AnswerActivity.
                    speakerButtonAfterAnswer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                            if (!speakerStatus){
                                speakerRippleAfterAnswer.setRippleFadeDuration(75);
                                speakerRippleAfterAnswer.setRipplePersistent(true);
                                speakerRippleAfterAnswer.setRippleDuration(350);
                                speakerRippleAfterAnswer.performRipple();
                                audioManager.setSpeakerphoneOn(true);
                            }
                            else {
                                speakerRippleAfterAnswer.setRippleFadeDuration(600);
                                speakerRippleAfterAnswer.setRippleDuration(20);
                                speakerRippleAfterAnswer.setRipplePersistent(false);
                                speakerRippleAfterAnswer.performRipple();
                                audioManager.setSpeakerphoneOn(false);
                            }

                            speakerStatus = !speakerStatus;
                        }
                    });

                    /* dialer button after answer */
                    final ImageView dialerPadButtonAfterAnswer = (ImageView) preCallView.findViewById(R.id.dialerPadButtonAfterAnswer);
                    // The dialer, add-person and Bluetooth buttons only record that they were
                    // pressed; AnswerActivity acts on the flags in onWindowClosed.
                    dialerPadButtonAfterAnswer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            didPressDialer = true;
                        }
                    });

                    /*add person button after answer */
                    final ImageView addPersonButtonAfterAnswer = (ImageView) preCallView.findViewById(R.id.addPersonButtonAfterAnswer);
                    addPersonButtonAfterAnswer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            didPressAddPerson = true;
                        }
                    });

                    /* bluetooth button after answer */
                    final ImageView blueToothButtonAfterAnswer = (ImageView) preCallView.findViewById(R.id.blueToothButtonAfterAnswer);
                    blueToothButtonAfterAnswer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            didPressBlueTooth = true;
                        }
                    });

                    /* mute button after answer */
                    final ImageView muteButtonAfterAnswer = (ImageView) preCallView.findViewById(R.id.muteButtonAfterAnswer);
                    final MaterialRippleLayout muteRippleAfterAnswer = (MaterialRippleLayout)preCallView.findViewById(R.id.muteRippleAfterAnswer);
                    // Works like the speaker toggle but mutes and unmutes the microphone, tracked
                    // in micClicked.
                    muteButtonAfterAnswer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                            if (!micClicked){
                                muteRippleAfterAnswer.setRippleFadeDuration(75);
                                muteRippleAfterAnswer.setRipplePersistent(true);
                                muteRippleAfterAnswer.setRippleDuration(350);
                                muteRippleAfterAnswer.performRipple();
                                audioManager.setMicrophoneMute(true);
                            }
                            else {
                                muteRippleAfterAnswer.setRippleFadeDuration(600);
                                muteRippleAfterAnswer.setRippleDuration(20);
                                muteRippleAfterAnswer.setRipplePersistent(false);
                                muteRippleAfterAnswer.performRipple();
                                audioManager.setMicrophoneMute(false);
                            }

                            micClicked = !micClicked;
                        }
                    });

					// The skin comes from the push's getField_3 for push calls, parsed as an int,
					// or from MainActivity's current skin; it stays 0 when neither is available. A
					// value that is not a number throws out of this method.
					int skin = 0;
					if (m_isCallFromPicup) {
						String strSkin = dto.getField_3();
						if (strSkin != null) {
							skin = Integer.parseInt(strSkin);
						}
					} else {
						if (m_MainActivity != null) {
							skin = m_MainActivity.getCurrentSkin();
						}
					}

					// Stored as text because AnswerTheCall sends it as the SKIN_COLOR extra.
					m_ContactNotOnPicup_Skin = String.valueOf(skin);

					RelativeLayout topLayout = (RelativeLayout) preCallView.findViewById(R.id.topLayout);

					// The top band is 20 px shorter, and each bottom band 20 px taller, than the
					// shared height worked out in setTopLayoutHeight.
					setTopLayoutHeight(context, topLayout, -20);
					setTopLayoutHeight(context, bottomLayout, 20);

                    RelativeLayout bottomLayoutAfterAnswer = (RelativeLayout) preCallView.findViewById(R.id.bottomLayoutAfterAnswer);
                    setTopLayoutHeight(context, bottomLayoutAfterAnswer, 20);

					final SkinsHandler skinsManager = new SkinsHandler(context.getApplicationContext(), skin, false);
                    // Both backgrounds animate from the skin's light colour to its main colour
                    // over 1000 ms; the answer button cancels them and paints fixed backgrounds.
                    ValueAnimator colorAnimationBottom = skinsManager.changeGradientColorWithAnimation(skinsManager.getCurrentLightColor(), skinsManager.getCurrentColor(), GRAYSCALE_TRANSITION_DURATION, SkinsHandler.TRANSPARENCY_LEVEL_LOW, bottomLayout, true);
                    final ValueAnimator colorAnimationTop = skinsManager.changeGradientColorWithAnimation(skinsManager.getCurrentLightColor(), skinsManager.getCurrentColor(), GRAYSCALE_TRANSITION_DURATION, SkinsHandler.TRANSPARENCY_LEVEL_NONE, topLayout, true);

					ListView textOptionsList = (ListView) preCallView.findViewById(R.id.textOptionsList);
					textOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
							Log.i(TAG, "rejectCall with SMS");
							Utils.VibrateOnButtonClick(context);
							SmsManager smgr = SmsManager.getDefault();
							String phoneNumber = incomingNumber;
							// The chosen canned reply is sent to the caller and the call is ended.
							// Position indexes textMessagesArrayList, which backs the same
							// adapter.
							// A hidden or empty number cannot be texted; the call is still rejected.
							try {
								smgr.sendTextMessage(phoneNumber, null, textMessagesArrayList.get(position), null, null);
								Toast.makeText(context, "Text message was sent to dialer", Toast.LENGTH_LONG).show();
							} catch (Exception ex) {
								Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
							}
							rejectCall();
						}
					});

					int divColor = skinsManager.getCurrentColor();
					textOptionsList.setDivider(new ColorDrawable(divColor));
					// Dividers are 5 px lines in the skin's main colour.
					textOptionsList.setDividerHeight(5);

                    imageContact = (ImageView) preCallView.findViewById(R.id.imageContact);

					String[] textMessagesArray = context.getResources().getStringArray(R.array.smsMessages_array);
					textMessagesArrayList = new ArrayList<String>(Arrays.asList(textMessagesArray));

					MessagesOptionsArrayAdapter messagesOptionsArrayAdapter = new MessagesOptionsArrayAdapter(context, textMessagesArrayList, skinsManager.getCurrentColor());
					textOptionsList.setAdapter(messagesOptionsArrayAdapter);

                    buttonMessage = (ImageView) preCallView.findViewById(R.id.messageButton);
                    buttonMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Visibility, not alpha, is the state this toggle reads: the list
                            // fades in over 450 ms, or fades out over 750 ms and is made invisible
                            // only when that fade ends, so the next tap sees it as hidden only
                            // after the fade-out completes.
                            if (textOptionsList.getVisibility() == View.INVISIBLE)
                            {
                                int animDuration = 450;
                                textOptionsList.setAlpha(0.0f);
                                textOptionsList.setVisibility(View.VISIBLE);
                                textOptionsList.bringToFront();

                                ObjectAnimator alphaAnimationListView = ObjectAnimator.ofFloat(textOptionsList, "alpha", 0.0f, 1.0f);
                                alphaAnimationListView.setDuration(animDuration);
                                alphaAnimationListView.start();
                            }
                            else
                            {
                                int animDuration = 750;
                                ObjectAnimator alphaAnimationListView = ObjectAnimator.ofFloat(textOptionsList, "alpha", 1.0f, 0.0f);
                                alphaAnimationListView.setDuration(animDuration);
                                alphaAnimationListView.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        textOptionsList.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                                alphaAnimationListView.start();

                            }
                        }

                    });

					// Clears any notification this app posted under ID 1 when the overlay comes
					// up.
					int NOTIFICATION_ID = 1;
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(NOTIFICATION_ID);

					// permitAll lifts StrictMode checks on this thread, so the contact query and
					// the synchronous photo loading in setContactDetails are not reported.
					StrictMode.ThreadPolicy mPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

					StrictMode.setThreadPolicy(mPolicy);
					showInviteOnActivity = false;
					// The caller's status starts as unknown for each call; CheckIfUserOnPicUp may
					// replace it on its background thread and may then show the invite banner.
					isUserOnPicUp = "user_picup_unknown";
					CheckIfUserOnPicUp asyncTask = new CheckIfUserOnPicUp(incomingNumber, skinsManager);
					asyncTask.execute();

					try {

						txContactName = (TextView) preCallView.findViewById(R.id.txContactName);
						txContactName.setTypeface(roboto);

                        // Fills the name, photo and message; it needs txContactName, txtMsg and
                        // imageContact to be found first.
                        setContactDetails(incomingNumber, dto);

                        callingText = (TextView) preCallView.findViewById(R.id.callingText);
                        callingText.setTypeface(roboto);
                        // The calling text pulses between alpha 0.3 and 1 every 850 ms, reversing
                        // each time, until animateViews fades it.
                        ObjectAnimator textBlinkingAnim = ObjectAnimator.ofFloat(callingText, "alpha", 0.3f,1.0f);
                        textBlinkingAnim.setRepeatMode(ValueAnimator.REVERSE);
                        textBlinkingAnim.setRepeatCount(ValueAnimator.INFINITE);
                        textBlinkingAnim.setDuration(850);
                        textBlinkingAnim.start();

						buttonAnswer = (ImageView) preCallView.findViewById(R.id.btn_answer);
						// The first tap stops the gradients, answers through acceptCall and runs
						// animateViews; once callAnswered is set, a later tap only records
						// finishedCall and hides the button, and the flag reaches AnswerActivity
						// through onWindowClosed.
						buttonAnswer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

                                //stop the gradient animations
                                colorAnimationBottom.cancel();
                                colorAnimationTop.cancel();

                                skinsManager.setGradientBackground(bottomLayout, SkinsHandler.TRANSPARENCY_LEVEL_LOW, false);
                                skinsManager.paintViewBackground(topLayout, true);

                                if (callAnswered) {
                                    finishedCall = true;
                                    buttonAnswer.setVisibility(View.INVISIBLE); //to avoid multiple clicks while disconnecting
                                }
                                else {
                                    callAnswered = true;
                                    acceptCall();
                                    alreadyAnimated = true;
                                    animateViews();
                                }


							}
						});

						buttonMute = (ImageView) preCallView.findViewById(R.id.muteTextAnswer);
						buttonMute.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The listener removes itself, so the ringtone can be silenced
								// from this button once per call.
								buttonMute.setOnClickListener(null);
								Log.i(TAG, "mute clicked");
								Utils.changeIcon(buttonMute, R.drawable.ic_mute_off, R.drawable.ic_mute_off_disabled, muteState, context);
								StopPlayingRingtone();
							}
						});

						buttonX = (ImageView) preCallView.findViewById(R.id.btn_x);
						buttonX.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Removing the listener first keeps a second tap from rejecting
								// again while the buttons fade.
								buttonX.setOnClickListener(null);
								Log.i(TAG, "rejectCall clicked");
								rejectCall();
								FadeOutAnswerButton();

							}
						});
					} 
					catch (Exception ex) 
					{
						Log.e(TAG, ex.getMessage(), ex);
			            Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
					}
				}
			}
		}

        /**
         * Posts the fade to the handler's looper: the answer button fades out over 500 ms, the
         * calling text shows call_ended, and the X, mute and message icons cross-fade to their off
         * images over 500 ms while disabled.
         */
        private void FadeOutAnswerButton() {

            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Need to avoid clicking on it when transition is still running
                        buttonAnswer.setEnabled(false);
                        ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(buttonAnswer, "alpha", 1.0f, 0.0f);
                        fadeOutAnimation.setDuration(500);
                        fadeOutAnimation.start();

                        //change text
                        callingText.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.FadeIn).playOn(callingText);
                        callingText.setText(context.getResources().getString(R.string.call_ended));

                        buttonX.setEnabled(false);
                        Drawable drawable1 = context.getResources().getDrawable(R.drawable.ic_cancel);
                        Drawable drawable2 = context.getResources().getDrawable(R.drawable.ic_cancel_incoming_off);
                        Drawable[] layers1 = {
                                drawable1,
                                drawable2};
                        TransitionDrawable transitionDrawable = new TransitionDrawable(layers1);
                        buttonX.setImageDrawable(transitionDrawable);
                        transitionDrawable.setCrossFadeEnabled(true);
                        transitionDrawable.startTransition(500);

                        buttonMute.setEnabled(false);
                        drawable1 = context.getResources().getDrawable(R.drawable.ic_mute_off);
                        drawable2 = context.getResources().getDrawable(R.drawable.ic_mute_off_disabled);
                        layers1[0] = drawable1;
                        layers1[1] = drawable2;
                        transitionDrawable = new TransitionDrawable(layers1);
                        buttonMute.setImageDrawable(transitionDrawable);
                        transitionDrawable.setCrossFadeEnabled(true);
                        transitionDrawable.startTransition(500);

                        buttonMessage.setEnabled(false);
                        drawable1 = context.getResources().getDrawable(R.drawable.ic_message);
                        drawable2 = context.getResources().getDrawable(R.drawable.ic_message_incomingcall_off);
                        layers1[0] = drawable1;
                        layers1[1] = drawable2;
                        transitionDrawable = new TransitionDrawable(layers1);
                        buttonMessage.setImageDrawable(transitionDrawable);
                        transitionDrawable.setCrossFadeEnabled(true);
                        transitionDrawable.startTransition(500);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
                    }
                }

            });

        }

        //============================================================================================================================
        private void AnswerTheCall(String incomingNumber)
        {
            // Called once per answered overlay call from onCallStateChanged. It tells the server
            // about a push call, gathers the caller's skin, name, text and picture, animates the
            // overlay unless that is already done, and starts AnswerActivity one second later.
            ImageHandler picUpConnector = ImageHandlerImpl.getInstance();
            // The server's reply is only logged; a failure also shows a short toast.
            Callback sendMessageListener = new Callback<Response>()
            {
                @Override
                public void success(Response response, Response response2) {

                    Log.i(TAG, "success to send CallAnswered command");

                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, "Failed to send CallAnswered command : " + error.toString());
                    Toast.makeText(context, "Failed to update server [#23]", Toast.LENGTH_SHORT).show();
                }
            };

            String skin = "";
            String name = "";
            String text = "";
            byte [] picture = null;

            if (m_isCallFromPicup)
            {
                GlobalObject globalObject = GlobalObject.getInstance();
                // Without a push there is nothing to report, and AnswerActivity is not started.
                if ((globalObject == null) || (m_pushData == null)) {
                    return;
                }
                MessageDTO dto = m_pushData.GetMessage();

                // Sends the CallAnswered command through ImageHandler.sendPush with the incoming
                // number and the push's number, then takes the display data from the push.
                picUpConnector.sendPush(incomingNumber, dto.getPhoneNumber(), "CallAnswered", sendMessageListener);
                skin = dto.getField_3();
                name = dto.getName();
                text =  dto.getField_9();
                picture = dto.getPicture();
            }
            else
            {
                // Other callers use the values from createPreCallView and setContactDetails, with
                // the contact photo encoded as PNG bytes for the IMAGE extra.
                skin = m_ContactNotOnPicup_Skin;
                name = m_ContactNotOnPicup_Name;
                text =  "";
                if (m_ContactNotOnPicup_Image != null)
                {
                    ByteArrayOutputStream blob = new ByteArrayOutputStream();
                    m_ContactNotOnPicup_Image.compress(Bitmap.CompressFormat.PNG, 100, blob);
                    picture = blob.toByteArray();
                }
                else
                {
                    picture = null;
                }

            }

            // Also set here so the photo loop stops when the call is answered without the
            // overlay's answer button.
            callAnswered = true;

            if (!alreadyAnimated){
                animateViews();
            }

            final String finalSkin = skin;
            final String finalName = name;
            final String finalText = text;
            final byte[] finalPicture = picture;
            // Timing of the hand-off: at 1000 ms AnswerActivity starts, then removePreCallView
            // reports the button flags at 2900 ms and takes the window away at 3000 ms, so the
            // overlay stays on screen while the activity comes up.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {

                        Intent i = new Intent();
						i.setClass(context, AnswerActivity.class);
                        // NEW_TASK is needed to start an activity from this non-activity context.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.putExtra("INCOMING_NUMBER", incomingNumber);
                        i.putExtra("LOCATION", m_locationString);
                        i.putExtra("SKIN_COLOR", finalSkin);
                        i.putExtra("NAME", finalName);
                        i.putExtra("TEXT", finalText);
                        i.putExtra("IMAGE", finalPicture);
                        i.putExtra("INVITE", isUserOnPicUp);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(i);

                        removePreCallView();
					} catch (Exception ex) {
						ex.printStackTrace();
						Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
					}
                }
            }, 1000);
            Utils.VibrateOnButtonClick(context);
        }

        /**
         * Runs the answer animation: the message, X and mute controls and the calling text fade
         * out together over 400 ms, the after-answer button row fades in after 600 ms, a progress
         * ring shows for 1500 ms and the answer icon cross-fades to the end-call icon over 800 ms.
         */
        public void animateViews() {

            MaterialRippleLayout messageRipple = (MaterialRippleLayout)preCallView.findViewById(R.id.messageRipple);
            ObjectAnimator animateMessageBottom = ObjectAnimator.ofFloat(messageRipple, "alpha", 1.0f, 0.0f);
            animateMessageBottom.setDuration(ANIMATION_DURATION);

            MaterialRippleLayout btn_xRipple = (MaterialRippleLayout)preCallView.findViewById(R.id.btn_xRipple);
            ObjectAnimator animateBtn_xRipple = ObjectAnimator.ofFloat(btn_xRipple, "alpha", 1.0f, 0.0f);
            animateBtn_xRipple.setDuration(ANIMATION_DURATION);

            MaterialRippleLayout muteRipple = (MaterialRippleLayout)preCallView.findViewById(R.id.muteRipple);
            ObjectAnimator animateMuteRipple = ObjectAnimator.ofFloat(muteRipple, "alpha", 1.0f, 0.0f);
            animateMuteRipple.setDuration(ANIMATION_DURATION);

            ObjectAnimator animateCallingText = ObjectAnimator.ofFloat(callingText, "alpha", 1.0f, 0.0f);
            animateCallingText.setDuration(ANIMATION_DURATION);

            AnimatorSet animSetDisappear = new AnimatorSet();

            animSetDisappear.playTogether(animateBtn_xRipple,
                    animateMessageBottom,
                    animateMuteRipple,
                    animateCallingText);

            //animate message and mute and btn_x
            animSetDisappear.start();

            // Delayed by ANIMATION_DURATION + 200 = 600 ms so the row appears after the old
            // controls have faded.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try{

                        RelativeLayout bottomLayoutAfterAnswer = (RelativeLayout) preCallView.findViewById(R.id.bottomLayoutAfterAnswer);
                        bottomLayoutAfterAnswer.setVisibility(View.VISIBLE);
                        bottomLayoutAfterAnswer.bringToFront();
                        ObjectAnimator bottomLayoutAfterAnswerAnimator = ObjectAnimator.ofFloat(bottomLayoutAfterAnswer, "alpha", 0.0f, 1.0f);
                        bottomLayoutAfterAnswerAnimator.setDuration(ANIMATION_DURATION);
                        bottomLayoutAfterAnswerAnimator.start();

                    } catch ( Exception ex){
                        ex.printStackTrace();
                        Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
                    }

                }
            }, ANIMATION_DURATION + 200);

            callingText.setVisibility(View.INVISIBLE);

            // change icon
            Drawable phoneIcon = context.getResources().getDrawable(R.drawable.ic_phone);
            Drawable cancelCallIcon = context.getResources().getDrawable(R.drawable.ic_cancel_call);
            Drawable[] layers = {
                    phoneIcon,
                    cancelCallIcon};
            final TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
            transitionDrawable.setCrossFadeEnabled(true);

            final CircularProgressBar progressBarAfterAnswer = (CircularProgressBar)preCallView.findViewById(R.id.progressBarAfterAnswer);
            progressBarAfterAnswer.bringToFront();
            progressBarAfterAnswer.setVisibility(View.VISIBLE);

            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try{

                        progressBarAfterAnswer.setVisibility(View.INVISIBLE);
                    } catch ( Exception ex){
                        ex.printStackTrace();
                        Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
                    }

                }
            }, 1500);
            //start transition
            buttonAnswer = (ImageView) preCallView.findViewById(R.id.btn_answer);
            buttonAnswer.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(800);
        }

        /**
         * Returns the contact's thumbnail from the contacts provider, or null when the contact has
         * no photo stream; a failure to close the stream is only logged.
         */
        public Bitmap loadContactPhoto(long contactId) {
            final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            final InputStream bitmapStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
            Bitmap bitmap = null;
            if (bitmapStream == null) {
                return null;
            }
            else {
                bitmap = BitmapFactory.decodeStream(bitmapStream);
                try {
                    bitmapStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    Utils.LogTheError(context, TAG, e.toString(), e.getStackTrace()[0].getLineNumber());
                }
                return bitmap;
            }
        }

        /**
         * Loads the larger display photo for the contact synchronously through Universal Image
         * Loader, cached in memory and on disk as RGB_565; if loading throws, the thumbnail passed
         * in is returned unchanged, otherwise the loader's result replaces it.
         */
        public Bitmap loadContactDisplayPhoto(long contactId, Bitmap thumbBitmap) {
            final Uri contactPhotoUri = Uri.withAppendedPath (ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

            try {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(false)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                thumbBitmap = ImageLoader.getInstance().loadImageSync(contactPhotoUri.toString(), options);
            } catch (Exception e){
                e.printStackTrace();
                Utils.LogTheError(context, TAG, e.toString(), e.getStackTrace()[0].getLineNumber());
            }

            return thumbBitmap;
        }

        /**
         * Looks the number up in the contacts and sets the caller's name, picture and message on
         * the overlay, recording the name and photo for AnswerTheCall. With a null number nothing
         * is set and the stored name stays empty.
         */
        private void setContactDetails(String incomingNumber, MessageDTO dto) {

            Bitmap photo = null;
            m_ContactNotOnPicup_Image = null;
            m_ContactNotOnPicup_Name = "";
            if (incomingNumber != null) {
                String[] PROJECTION = new String[]{
                        ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.PhoneLookup._ID,
                        ContactsContract.PhoneLookup.NUMBER
                };

                // PhoneLookup matches the encoded number against the contacts; only the first row
                // is used.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));

                Cursor c = null;
                String nameToPrint = null;

                try {
                    c = context.getContentResolver().query(uri, PROJECTION, null, null, null);

                    if (c.moveToFirst()) {

                        nameToPrint = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        long contactId = c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
                        photo = loadContactPhoto(contactId);
                        // The thumbnail is loaded first and passed on as the fallback for the
                        // display photo.
                        photo = loadContactDisplayPhoto(contactId, photo);
						m_ContactNotOnPicup_Image = photo;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
                } finally {
                    if (c != null) {
                        c.close();
                    }

                }

                // The message line is hidden unless the push carries non-empty getField_9 text.
                txtMsg.setVisibility(View.INVISIBLE);

                if (m_isCallFromPicup ){
                    String message = dto.getField_9();
                    if (message != null) {
						if (!message.isEmpty()) {
							txtMsg.setText(message);
							txtMsg.setVisibility(View.VISIBLE);
						}
					}
                }

                // Push calls show the push picture, decoded and cropped to 480 by 480, and ignore
                // the contact photo; other calls show the contact photo when there is one. Either
                // way the picture pulses with its grayscale copy.
                if (m_isCallFromPicup)
                {
                    byte[] picture = dto.getPicture();
                    if (picture != null){
                        Bitmap contactImage = ScalingUtilities.decodeImage(picture, 480, 480, ScalingUtilities.ScalingLogic.CROP);
                        Bitmap grayscaleBitmap = BitmapHandler.toGrayscale(contactImage);
                        grayscaleTransition(contactImage, grayscaleBitmap, imageContact, context);
                        Log.i(TAG, "Image updated from PhoneCallReceiver");
                    }
                }
                else {

					if (photo != null) {
						Bitmap grayscaleBitmap = BitmapHandler.toGrayscale(photo);
						grayscaleTransition(photo, grayscaleBitmap, imageContact, context);
					}
                }
				// Push calls show the contact name if found, else the push name. Other calls show
				// an unknown-number label for an empty number, else the contact name, else the
				// number itself: an unsaved 12345 shows as 12345.
				if (m_isCallFromPicup)
				{
					if (nameToPrint == null) {
						nameToDisplay = dto.getName();
					} else {
						nameToDisplay = nameToPrint;
					}
				}
				else {
					if (incomingNumber.isEmpty()) {
						if (m_MainActivity != null) {
							// The label comes from MainActivity's resources when that activity
							// exists, else from a fixed English text.
							nameToDisplay = m_MainActivity.getResources().getString(R.string.unknown_number);
						}
						else {
							nameToDisplay = "Unknown number";
						}
					}
					else {
						if (nameToPrint == null || nameToPrint.isEmpty()) {
							nameToDisplay = incomingNumber;
						}
						else {
							nameToDisplay = nameToPrint;
						}
					}

				}
				m_ContactNotOnPicup_Name = nameToDisplay;
                txContactName.setText(nameToDisplay);

            }
        }

        /**
         * Cross-fades the photo between colour and grayscale every 1500 ms (1000 ms transition
         * plus 500 ms pause) while the call rings. Once the call is answered, the loop stops and
         * the colour image stays; once the overlay is removed, the loop stops.
         */
        public void grayscaleTransition(final Bitmap originalBitmap, Bitmap grayscaleBitmap, final ImageView imageView, Context context) {

			final Drawable originalDrawable = new BitmapDrawable(context.getResources(), originalBitmap);
			final Drawable grayscaleDrawable = new BitmapDrawable(context.getResources(), grayscaleBitmap);

            final Drawable[] layers1 = new Drawable[2];
            layers1[0] = originalDrawable;
            layers1[1] = grayscaleDrawable;

            // The first fade, colour to grayscale, starts at once; the runnable then reverses the
            // direction every 1500 ms.
            final TransitionDrawable transitionDrawable = new TransitionDrawable(layers1);
            transitionDrawable.startTransition(GRAYSCALE_TRANSITION_DURATION);

			imageView.setImageDrawable(transitionDrawable);

            final Handler grayscaleTransitionHandler = new Handler();
            Runnable transitionRunnable = new Runnable() {
                @Override
                public void run() {

                    try {

                        if (callAnswered) {
                            imageView.setImageDrawable(originalDrawable); // switching back to the original image once answered
                        } else if (imageView.isAttachedToWindow()) {
                            transitionDrawable.reverseTransition(GRAYSCALE_TRANSITION_DURATION);
                            grayscaleTransitionHandler.postDelayed(this, GRAYSCALE_TRANSITION_DURATION + 500);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.LogTheError(PhoneListener.this.context, TAG, e.toString(), e.getStackTrace()[0].getLineNumber());
                    }
                }
            };
            grayscaleTransitionHandler.postDelayed(transitionRunnable, GRAYSCALE_TRANSITION_DURATION + 500);

        }

		public void WaitingCall(String comingFrom)
		{
		}

		/**
		 * Stops the ringtone first, then ends the call through Utils.TelephonyEndCall.
		 */
		public void rejectCall()
		{
			Log.i(TAG, "rejectCall");
			StopPlayingRingtone();
			Utils.TelephonyEndCall(context);
		}

		/**
		 * Stops the ringtone first, then answers through Utils.TelephonyAnswerCall.
		 */
		public void acceptCall()
		{
			Log.i(TAG, "acceptCall");
			StopPlayingRingtone();
			Utils.TelephonyAnswerCall(context);
		}

		/**
		 * Tears the overlay down in a fixed order: the ringtone and ring-stream muting are undone
		 * at once, AnswerActivity gets the button flags after 1900 ms, and the window is removed
		 * 100 ms later at 2000 ms, after which KeepAliveService gets HANGUP and the push is
		 * dropped.
		 */
		private void removePreCallView()
		{
			Log.i(TAG, "removePreCallView");

			alreadyAnswered = false;
			if (toPlayPicUpRingtone())
            {
				StopPlayingRingtone();
			}

            // The ring stream is unmuted for every call, undoing stopRinger or
            // StopPlayingRingtone, and the mute flag is cleared so the next call can mute again.
            audioManager.setStreamMute(AudioManager.STREAM_RING, false);
            mIsStreamRingMuted = false;

			// With no view held, nothing is scheduled, so KeepAliveService gets no HANGUP and the
			// push is not dropped here.
			if (preCallView != null) {
				try {

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												try
												{
													AnswerCallBacks answerActivity = ((AnswerActivity) AnswerActivity.activity);
													if (answerActivity != null)
													{
														answerActivity.onWindowClosed(speakerStatus, micClicked, didPressDialer, didPressAddPerson, didPressBlueTooth, finishedCall);
													}
												} catch (Exception ex) {
													ex.printStackTrace();
													Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
												}
											}
										},
							1900);

					Handler handler2 = new Handler();
					handler2.postDelayed(new Runnable() {
											 @Override
											 public void run() {
												 try {

													 // The view is removed and cleared only when it was
													 // added; otherwise preCallView keeps its value.
													 if (viewAdded) {
														 windowManager.removeView(preCallView);
														 viewAdded = false;
														 preCallView = null;
													 } else {
														 Log.d("lala", "else addView");
													 }
													 context.startService(new Intent(KeepAliveService.HANGUP, null, context, KeepAliveService.class));

													 ReleaseGlobalObjectMessage();
												 } catch (Exception ex) {
													 ex.printStackTrace();
													 Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
												 }
											 }
										 },
							2000);

				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
					Log.d("lala", "Exception: " + ex.toString());
					Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
				}
			} else {
				Log.d("lala", "else : precallview = null");
			}
		}

        /**
         * False only for one device name, which skips muting the ring stream and playing the app's
         * ringtone.
         */
        private boolean toPlayPicUpRingtone() {
            return (!DeviceHandler.getDeviceName().equals("LGE LG-D855"));
        }

		/**
		 * Sets the layout's height to half the screen height left after subtracting the screen
		 * width, plus add: on a 1080 by 1920 screen that is (1920 - 1080) / 2 = 420, so the top
		 * band gets 400 and the bottom bands 440, in integer pixels.
		 */
		private void setTopLayoutHeight(Context context, RelativeLayout layout, int add) {

			int width = Utils.getScreenWidth(context);
			int height = Utils.getScreenHeight(context);
			int layoutHeight = (height - width) / 2 + add;	// ((screenHeight - screenWidth)/2) + add

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
			layoutParams.height = layoutHeight;
			layout.setLayoutParams(layoutParams);
		}

		/**
		 * Background lookup of whether the caller is registered, using MainActivity's map, and,
		 * for calls not from a push, an invite banner on the overlay when the caller is not
		 * registered.
		 */
		public class CheckIfUserOnPicUp extends AsyncTask<Object, String, Void>
		{

			private String incomingNumber;
			private SkinsHandler skinsManager;

            /* Constructor */
            public CheckIfUserOnPicUp(String incomingNumber, SkinsHandler skinsManager) {
				this.incomingNumber = incomingNumber;
                this.skinsManager = skinsManager;
			}

			protected Void doInBackground(Object... params)
			{

				try {
					// Nothing is decided until MainActivity exists and has finished its
					// registered-numbers check; until then the status stays unknown.
					if (m_MainActivity != null && m_MainActivity.m_IsCheckRegisteredMultiNumbersFinished) {
						String nineDigits = SmsSender.parseNumberToCallLog(context, incomingNumber);
						// Numbers longer than nine characters are cut to their last nine before
						// the map lookup, so 0123456789 becomes 123456789; a null or shorter
						// result counts as not a cell phone.
						if ((nineDigits != null) && (nineDigits.length() > 9))
						{
							nineDigits = nineDigits.substring(Math.min(nineDigits.length() - 9, nineDigits.length()));

							if (m_MainActivity.m_ContactsRegisteredMap != null){
								String invite = m_MainActivity.m_ContactsRegisteredMap.get(nineDigits);

								// Only a value of Yes means registered; a number missing from the
								// map leaves the status unknown.
								if (invite != null){
									Log.v("invite", invite);

									if (invite.equals("Yes")){
										isUserOnPicUp = "user_on_picup";
									}
									else {
										isUserOnPicUp = "user_not_on_picup";
									}
								}
							}
						}
						else {
							isUserOnPicUp = "user_not_a_cell_phone";
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				// Runs on the main thread after the lookup; the banner is only for callers not
				// from a push, known not to be registered, whose overlay still exists.
				if (!m_isCallFromPicup)
				{
					if (isUserOnPicUp.equals("user_not_on_picup")){
						if (preCallView != null) {
							Log.v(TAG, "Show invite -> AsyncTask");
							showInviteOnActivity = true;

							// The banner reuses the message text view, which setContactDetails
							// leaves hidden for such calls.
							inviteText = (TextView) preCallView.findViewById(R.id.textMsgView);

							if (inviteText != null) {
                                inviteText.bringToFront();
								textToShow = context.getResources().getString(R.string.invite_after_call_text);
								try {
									if (textToShow != null) {
										// use the first name only, or at most 10 characters of the name
										String nameToInvite = nameToDisplay;

										int spaceIndex = nameToInvite.indexOf(" ");

										// Ab Cd becomes Ab, and Abcdefghijkl, with no space,
										// becomes Abcdefghij.
										if (spaceIndex != -1) {
											nameToInvite = nameToInvite.substring(0, spaceIndex);
										} else if (nameToInvite.length() > 10) {
											nameToInvite = nameToInvite.substring(0, 10);
										}

										// Every underscore in the invite text is replaced by the
										// shortened name.
										inviteText.setText(textToShow.replace("_", nameToInvite));
										inviteText.setVisibility(View.VISIBLE);
										inviteText.setBackgroundColor(context.getResources().getColor(R.color.yellow_banner_background));
										inviteText.setTextColor(context.getResources().getColor(R.color.grey_banner_text));
									}
								} catch (Exception ex) {
									// If building the text fails, a fixed English invite is shown
									// instead.
									inviteText.setText("Invite to PicUp!");
									Log.v(TAG, "Error!");
									ex.printStackTrace();
									Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());

								}


								// A tap texts the invite link to the caller through SendSMS, fades
								// the banner out, sets SMSsend and logs a tracking event.
								inviteText.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										try {
											String inviteUrl = context.getString(R.string.invite_after_call_url);

											SendSMS sms = new SendSMS(incomingNumber, context, inviteUrl);
											sms.execute();

											showInviteOnActivity = false;
											ObjectAnimator animInvite = ObjectAnimator.ofFloat(inviteText, "alpha", 1.0f, 0.0f);
											animInvite.start();

											SMSsend = true;
											MixPanel.Track("Invitation sent after incoming call");
										} catch (Exception e) {
											e.printStackTrace();
											Utils.LogTheError(context, TAG, e.toString(), e.getStackTrace()[0].getLineNumber());
										}

									}

								});
								inviteText.setVisibility(View.VISIBLE);
							}

						}
					}
				}
			}
		}

		/**
		 * Creates and starts the looping ringtone off the main thread; its loudness is set through
		 * the music stream.
		 */
		class PlaySoundTask extends AsyncTask<Object, String, Void>
		{
			protected Void doInBackground(Object... params)
			{
				try
				{
					int ringtoneID = (int)params[0];
					// If the ID fails to load, by throwing or by giving a null player, the catch
					// falls back to the default raw ringtone.
					mediaPlayer = MediaPlayer.create(context, ringtoneID);
					mediaPlayer.setLooping(true);
				}
				catch(Exception e)
				{
					mediaPlayer = MediaPlayer.create(context, R.raw._01_happy);
					mediaPlayer.setLooping(true);
				}

				// Under the listener's lock: a ringtone stopped (answer, reject, mute or hang-up)
				// while the player was being made is released here instead of started.
				synchronized (PhoneListener.this)
				{
					try
					{
						if (ringtoneStopped)
						{
							StopPlayingRingtone();
						}
						// After a stop in the step above the player is null, so it is not started;
						// otherwise the music volume is set and marked for restoring before
						// playback starts.
						if(mediaPlayer != null)
						{
							Log.i(TAG, "getStreamMaxVolume STREAM_MUSIC: " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
							Log.i(TAG, "getStreamMaxVolume STREAM_RING: " + audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
							Log.i(TAG, "getPushVolume: " + params[1]);

							// The push volume is doubled onto the music stream, with flags 0 so no
							// volume UI is shown.
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ((int)params[1]) * 2, 0);
							volume_was_set = true;
							mediaPlayer.start();
						}
					}
					catch(Exception ex)
					{
						Log.e(TAG, "PlaySoundTask: " + ex.toString());
						Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
					}
				}
				
				return null;
			}

			protected void onPostExecute(Void result) {}
		}
		
	}
}

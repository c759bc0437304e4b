/*
 * Shows the screen for a call that is already off-hook. onCreate reads the caller's number, name,
 * location, skin, message and picture from the launching intent, looks up a contact name and
 * starts an mm:ss timer. Mute and speaker are toggled through AudioManager, and a proximity
 * listener holds a screen-off wake lock while something is near. OnCallFinished stops the timer,
 * fades the call controls and brings in an end-of-call overlay with call-back and message
 * controls, and an invite banner can stay over it. onDestroy clears the static references, undoes
 * mute and speaker, and stops the timer and the sensor.
 */
package com.mirenix.picupdialer.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.interfaces.AnswerCallBacks;
import com.mirenix.picupdialer.app.interfaces.CallMaker;
import com.mirenix.picupdialer.app.model.ContactNumber;
import com.mirenix.picupdialer.app.receiver.PhoneCallReceiver;
import com.mirenix.picupdialer.app.util.CallHandler;
import com.mirenix.picupdialer.app.util.CustomFontsLoader;
import com.mirenix.picupdialer.app.util.ScalingUtilities;
import com.mirenix.picupdialer.app.util.SendSMS;
import com.mirenix.picupdialer.app.util.SkinsHandler;
import com.mirenix.picupdialer.app.util.TrackerHandler;
import com.mirenix.picupdialer.utils.MixPanel;
import com.mirenix.picupdialer.utils.Utils;

@SuppressLint("NewApi")
public class AnswerActivity extends Activity implements CallMaker,
		AnswerCallBacks {

	/**
	 * Points at the live instance. It is set in onCreate and cleared in onDestroy only if it still
	 * points at that instance, so an older screen's destroy cannot clear a newer one.
	 */
	public static Activity activity;
	TextView txContactName, txLocation;
	Context context;
	private String contactName;

	final static String TAG = AnswerActivity.class.getSimpleName();
	private ImageView muteButton, speakerButton, btn_x, bluetoothButton,
			addPersonButton, dialerPadButton;
	private AudioManager audioManager = null;

	private TextView callingText;
	private TextView inviteText;

	private MaterialRippleLayout speakerRipple;
	private MaterialRippleLayout muteRipple;

	/**
	 * Mirror the mute and speaker state this screen last applied. Each click applies the opposite
	 * state and then flips the flag, and onWindowClosed forces them to true.
	 */
	private boolean micClicked = false;
	private boolean speakerClicked = false;

	/**
	 * Stays empty when the intent has no extras, which lets the empty-location check in onCreate
	 * work.
	 */
	private String m_incomingNumber = "";
	private String m_location = "";
	TextView callTime, txtMsg;

	/**
	 * The timer's zero point, taken in onCreate just before the first post of timerRunnable.
	 */
	long startTime = 0;

	private RelativeLayout topLayout, bottomLayout;
	private String m_colorSkin = "";
	private String m_name = "";
	private String m_textMsg = "";

	/**
	 * Compressed picture bytes from the intent, decoded and cropped to 480x480 in
	 * setContactDetails.
	 */
	private byte[] m_image = null;
	/**
	 * The button listeners go through this interface, which points back at this activity's
	 * OpenPage.
	 */
	private CallMaker callMaker = this;
	SensorManager mySensorManager;
	Sensor myProximitySensor;
	static Context contextToSMS;
	/**
	 * Gates OnCallFinished. The end button clears it so its own finish runs, then sets it, so any
	 * later OnCallFinished does nothing.
	 */
	private boolean m_xButtonWasPressed = false;

	KeyguardManager m_KeyGuard;
	KeyguardManager.KeyguardLock m_Lock = null;
	/**
	 * Captured once in onCreate; onResume and onPause act on the keyguard only when it is true.
	 */
	private boolean m_ScreenWasLocked;
	/**
	 * Request code used for every activity started from OpenPage.
	 */
	public static final int REQUEST_PICK_CONTACT = 11;

	/**
	 * Choices for OpenPage. Any value other than 0, 1 or 2, such as OPEN_NATIVE, falls into its
	 * call-button branch.
	 */
	public static final int OPEN_NATIVE_RECENTS = 0;
	public static final int OPEN_NATIVE_DIALER = 1;
	public static final int OPEN_NATIVE_SEARCH = 2;
	private Typeface roboto;
	public static final int OPEN_NATIVE = 12;

	/**
	 * Set when the invite banner is shown during the call and cleared when it is tapped;
	 * showEndOfCallLayout reads it to keep the banner above the overlay.
	 */
	private boolean showInviteEndOfCall = false;

	/**
	 * Replaced from the INVITE extra and handed to GlobalObject when the user calls back.
	 */
	private String isUserOnPicup = "user_picup_unknown";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Both static references are set before the off-hook check, so even the early-finish path
		// sets them and onDestroy clears them.
		contextToSMS = this;

		if (Utils.HasLollipop())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		TrackerHandler
			.sendScreen((PicUpApplication) getApplication(),
						"Incoming call screen");

		// Zero animation ids open this screen with no transition.
		overridePendingTransition(0, 0);
		activity = this;
		context = this;

		// When the phone is not off-hook the call is over: the splash screen opens instead, with
		// none of the call screen's setup.
		if (PhoneCallReceiver.getPhoneState() != TelephonyManager.CALL_STATE_OFFHOOK){
			Intent intent = new Intent(AnswerActivity.this, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			return;
		}
		
		// The keyguard state is read before the layout is set; onResume and onPause then use
		// m_ScreenWasLocked and m_Lock.
		m_KeyGuard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		m_Lock = m_KeyGuard.newKeyguardLock(Context.KEYGUARD_SERVICE);
		m_ScreenWasLocked = m_KeyGuard.isKeyguardLocked();

		setContentView(R.layout.ongoing_call_screen);

		// A key missing from the extras gives null for that field.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			m_incomingNumber = b.getString("INCOMING_NUMBER");
			m_location = b.getString("LOCATION");
			m_colorSkin = b.getString("SKIN_COLOR");
			m_name = b.getString("NAME");
			m_textMsg = b.getString("TEXT");
			m_image = b.getByteArray("IMAGE");
		}

		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		muteButton = (ImageView) findViewById(R.id.muteButton);
		speakerButton = (ImageView) findViewById(R.id.speakerButton);
		btn_x = (ImageView) findViewById(R.id.btn_x);
		callTime = (TextView) findViewById(R.id.callTime);
		txLocation = (TextView) findViewById(R.id.txLocation);
		bluetoothButton = (ImageView) findViewById(R.id.bluetoothButton);
		addPersonButton = (ImageView) findViewById(R.id.addPersonButton);
		dialerPadButton = (ImageView) findViewById(R.id.dialerPadButton);
		addPersonButton.setImageResource(R.drawable.ic_addcontact_outgoingcall_on);
		bluetoothButton.setImageResource(R.drawable.ic_bluetooth_on);
		speakerRipple = (MaterialRippleLayout) findViewById(R.id.speakerRipple);
		muteRipple = (MaterialRippleLayout) findViewById(R.id.muteRipple);
		inviteText = (TextView) findViewById(R.id.inviteToPicUp);
	
		
		// The Bluetooth and add-person buttons both open OPEN_NATIVE, which OpenPage turns into
		// the call-button intent.
		bluetoothButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.VibrateOnButtonClick(context);
				callMaker.OpenPage(OPEN_NATIVE);
			}
		});

		addPersonButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.VibrateOnButtonClick(context);
				callMaker.OpenPage(OPEN_NATIVE);

			}
		});
		// Opens the system dial pad with an empty number.
		dialerPadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.VibrateOnButtonClick(context);
				callMaker.OpenPage(OPEN_NATIVE_DIALER);

			}
		});

		txContactName = (TextView) findViewById(R.id.txContactName);
		roboto = CustomFontsLoader.getTypeface(context, CustomFontsLoader.ROBOTO);

		// The location row takes no space when the location is empty.
		if (m_location.equals("")) {
			txLocation.setVisibility(View.GONE);
		} else
			txLocation.setVisibility(View.VISIBLE);

		txLocation.setTypeface(roboto);
		txLocation.setText(m_location);

		// hiding the tiny bit of picture in the corner
		RoundedImageView sentPic = (RoundedImageView) findViewById(R.id.sentPic);
		sentPic.setVisibility(View.INVISIBLE);

		ImageView imageContact = (ImageView) findViewById(R.id.imageContact);

		// Makes the contact picture a square as wide as the screen; the two layouts sized below
		// share the remaining height.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageContact
				.getLayoutParams();
		int screenWidth = Utils.getScreenWidth(this);
		layoutParams.height = screenWidth;
		layoutParams.width = screenWidth;
		imageContact.setLayoutParams(layoutParams);

		txtMsg = (TextView) findViewById(R.id.textMsgView);

		txContactName = (TextView) findViewById(R.id.txContactName);
		txContactName.setTypeface(CustomFontsLoader.getTypeface(this, CustomFontsLoader.ROBOTO));
		callTime.setTypeface(CustomFontsLoader.getTypeface(this, CustomFontsLoader.ROBOTO));

		// rejectCall ends the call. The flag is cleared first so OnCallFinished runs its fades and
		// overlay, then set so a later OnCallFinished for the same call is skipped.
		btn_x.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				rejectCall();
				m_xButtonWasPressed = false;
				OnCallFinished(true);
				m_xButtonWasPressed = true;
				btn_x.setEnabled(false);
				timerHandler.removeCallbacks(timerRunnable);
				TrackerHandler.sendEvent(
						(PicUpApplication) getApplication(), "Calls",
						"End call clicked", null);

			}

		});

		// Each click sets MODE_IN_CALL first. Muting shows a persistent ripple, and unmuting plays
		// a short ripple that fades out.
		muteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				if (!micClicked) {
					muteRipple.setRippleFadeDuration(75);
					muteRipple.setRipplePersistent(true);
					muteRipple.setRippleDuration(350);
					muteRipple.performRipple();
					audioManager.setMicrophoneMute(true);

				} else {
					muteRipple.setRippleFadeDuration(600);
					muteRipple.setRippleDuration(20);
					muteRipple.setRipplePersistent(false);
					muteRipple.performRipple();
					audioManager.setMicrophoneMute(false);
				}

				micClicked = !micClicked;

				TrackerHandler.sendEvent(
						(PicUpApplication) getApplication(), "Calls",
						"Mute clicked", null);

			}
		});

		// Same toggle as mute, applied to the speakerphone.
		speakerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				audioManager.setMode(AudioManager.MODE_IN_CALL);
				if (!speakerClicked) {
					speakerRipple.setRippleFadeDuration(75);
					speakerRipple.setRipplePersistent(true);
					speakerRipple.setRippleDuration(350);
					speakerRipple.performRipple();
					audioManager.setSpeakerphoneOn(true);

				} else {
					speakerRipple.setRippleFadeDuration(600);
					speakerRipple.setRippleDuration(20);

					speakerRipple.setRipplePersistent(false);
					speakerRipple.performRipple();
					audioManager.setSpeakerphoneOn(false);
				}

				speakerClicked = !speakerClicked;
				TrackerHandler.sendEvent(
						(PicUpApplication) getApplication(), "Calls",
						"Speaker clicked", null);

			}
		});

		topLayout = (RelativeLayout) findViewById(R.id.topLayout);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);

		// Each layout gets half the height left over by the square picture. On a 1080x1920 screen
		// that is (1920-1080)/2 = 420 px, so the top layout is 400 px and the bottom one 440 px.
		setTopLayoutHeight(context, topLayout, -20);
		setTopLayoutHeight(context, bottomLayout, 20);

		// An absent or empty SKIN_COLOR uses skin 0; a value that is not a number makes
		// Integer.parseInt throw.
		int loadedSkin = 0;
		if (m_colorSkin != null && !m_colorSkin.isEmpty()) {
			loadedSkin = Integer.parseInt(m_colorSkin);
		}
		SkinsHandler skinsManager = new SkinsHandler(
				context.getApplicationContext(), loadedSkin, false);
		skinsManager.setGradientBackground(bottomLayout,
				SkinsHandler.TRANSPARENCY_LEVEL_LOW, false);
		skinsManager.paintViewBackground(topLayout, true);

		// Has to run after txContactName and txtMsg are found, because it writes to both.
		setContactDetails();

		startTime = System.currentTimeMillis();
		timerHandler.postDelayed(timerRunnable, 0);
		
		// The call time is shown only after 700 ms, fading in over another 700 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	callTime.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn).duration(700).playOn(callTime);
		    }
		}, 700);
		
		

		// sensor code.

		mySensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Without a proximity sensor no wake lock is created, so proximityWakeLock stays null.
		myProximitySensor = mySensorManager
				.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		if (myProximitySensor != null) {

			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			proximityWakeLock = powerManager.newWakeLock(
					PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
					"proximity_off");

			if (myProximitySensor != null) {
				mySensorManager.registerListener(proximitySensorEventListener,
						myProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
				Log.i(TAG, "onResume myProximitySensor");
			}
		}

		callingText = (TextView) findViewById(R.id.callingText);
		callingText.setVisibility(View.INVISIBLE);

		// INVITE decides whether the invite banner is shown during the call and kept on the
		// end-of-call overlay; without it the caller stays unknown and no banner shows.
		if (b != null)
			isUserOnPicup = b.getString("INVITE", isUserOnPicup);
		// The banner is offered only when INVITE says the caller is not on the service and no
		// invite SMS was already sent. If one was sent, a toast confirms it and the flag is reset.
		if (isUserOnPicup.equals("user_not_on_picup") && !PhoneCallReceiver.SMSsend){
			showInviteEndOfCall = true;
			placeTxtMsg();

			String firstName = m_name;
			
			// cutting the first name off the rest of the name
			int index = firstName.indexOf(" ");
			if (index != -1)
				firstName = firstName.substring(0, index);
			
			// if no space is found, take just 10 letters to be over the banner
			else if (firstName.length() > 10)
				firstName = firstName.substring(0, 10);

			// setting the appearance of the txtMsg
			txtMsg.setBackgroundColor(getResources().getColor(
	    				R.color.yellow_banner_background));
			txtMsg.setTextColor(getResources().getColor(
	    				R.color.grey_banner_text));				
			// The "_" in the invite text template is replaced by the shortened first name.
			txtMsg.setText(getString(R.string.invite_after_call_text).replace("_", firstName));
	    	// A tap clears showInviteEndOfCall so the end overlay will not keep the banner. It
	    	// then sends the invite SMS to the caller and fades the banner to alpha 0.
	    	txtMsg.setOnClickListener(new OnClickListener() {

			@Override
				public void onClick(View arg0) {

					showInviteEndOfCall = false;

					String inviteUrl = context.getString(R.string.invite_after_call_url);

					SendSMS sendSms = new SendSMS(m_incomingNumber,
							context, inviteUrl);
					sendSms.execute();
					ObjectAnimator animInvite = ObjectAnimator.ofFloat(
							txtMsg, "alpha", 1, 0);
					animInvite.start();
					Toast.makeText(context, "Invitation was sent!",
							Toast.LENGTH_SHORT).show();
					MixPanel.Track("Invitation sent after incoming call");

				}
			});
		// Keeps the banner drawn above its siblings in the layout.
		txtMsg.bringToFront();
		}else if (PhoneCallReceiver.SMSsend){
			Toast.makeText(context, "Invitation was sent!",	Toast.LENGTH_SHORT).show();
			PhoneCallReceiver.SMSsend = false;
		}
	}

	/**
	 * Centers the name vertically in the top layout: top margin = (layout height - name height) /
	 * 2, e.g. (400 - 60) / 2 = 170 px. Both heights are 0 before the first layout pass.
	 */
	private void setContactNameHigh() {
		TextView txContactName = (TextView) findViewById(R.id.txContactName);
		RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams) txContactName
				.getLayoutParams();
		topLayoutParams.topMargin = (topLayout.getHeight() - txContactName
				.getHeight()) / 2;
		txContactName.setLayoutParams(topLayoutParams);

	}

	/**
	 * Looks the number up in the contacts and uses the first match's display name, falling back to
	 * the NAME extra. Any exception is logged and the remaining steps are skipped; the cursor is
	 * closed in finally either way.
	 */
	private void setContactDetails() {

		Cursor c = null;

		try {
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(m_incomingNumber));

			String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
					ContactsContract.PhoneLookup._ID,
					ContactsContract.PhoneLookup.NUMBER };
			c = context.getContentResolver().query(uri, projection, null, null,
					null);
			String tempName = null;
			// Only the first matching row is read.
			if (c.moveToFirst()) {
				tempName = c.getString(c
						.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

			}

			if (m_image != null) {
				ImageView iv = (ImageView) findViewById(R.id.imageContact);
				Bitmap img = ScalingUtilities.decodeImage(m_image, 480, 480,
						ScalingUtilities.ScalingLogic.CROP);
				iv.setImageBitmap(img);

			}

			// If the number isn't found in the contacts we'll use the name
			// that was passed in.

			if (tempName == null) {
				contactName = m_name;
			} else
				contactName = tempName;

			txContactName.setText(contactName);
			// A null or empty message hides the message view; otherwise it is shown and placed
			// below the top layout.
			if (m_textMsg == null || m_textMsg.isEmpty()){
				txtMsg.setVisibility(View.INVISIBLE);
			}else{
				txtMsg.setText(m_textMsg);
				placeTxtMsg();
			}			

			txtMsg.bringToFront();

		} catch (Exception ex) {
			Log.i(TAG, "setContactDetails failed: " + ex.toString());
			Utils.LogTheError(context, TAG,
					ex.toString(), ex.getStackTrace()[0]
							.getLineNumber());
		} finally {
			if (c != null) {
				c.close();
			}

		}
	}

	/**
	 * Makes the message view visible and anchors it below topLayout by editing its current layout
	 * params.
	 */
	private void placeTxtMsg() {
		txtMsg.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams txtMsgParams = (RelativeLayout.LayoutParams) txtMsg
				.getLayoutParams();
		txtMsgParams.addRule(RelativeLayout.BELOW, topLayout.getId());

	}

	/**
	 * Vibrates, then asks Utils to end the call in telephony.
	 */
	public void rejectCall() {
		Log.i(TAG, "rejectCall");
		Utils.VibrateOnButtonClick(context);
		Utils.TelephonyEndCall(context);
	}

	// handling the timer

	Handler timerHandler = new Handler();
	/**
	 * Turns elapsed time into minutes and seconds: 125,300 ms becomes 125 s, which shows as 02:05.
	 * Minutes are not wrapped, so 3,700 s shows 61:40. Reposting every 500 ms keeps the shown
	 * second at most half a second late.
	 */
	Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			long millis = System.currentTimeMillis() - startTime;
			int seconds = (int) (millis / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;

			callTime.setText(String.format("%02d:%02d", minutes, seconds));

			timerHandler.postDelayed(this, 500);
		}
	};

	// ------------for sensor -----------//

	PowerManager powerManager;
	PowerManager.WakeLock proximityWakeLock;
	SensorEventListener proximitySensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
					// A reading of 0 means something is against the sensor: the screen-off wake
					// lock is acquired if not held, and any other reading releases it.
					if (event.values[0] == 0) {

						// Close the screen
						if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
							proximityWakeLock.acquire();
						}

					} else {

						if (proximityWakeLock.isHeld())
							proximityWakeLock.release();
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
				Utils.LogTheError(AnswerActivity.this.context, TAG,
						ex.toString(), ex.getStackTrace()[0]
								.getLineNumber());
			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	/**
	 * Unregisters the proximity listener and releases the wake lock if held, so the screen is not
	 * left switched off by the sensor.
	 */
	protected void unregisterSensorListener() {
		if (myProximitySensor != null)
			mySensorManager.unregisterListener(proximitySensorEventListener,
					myProximitySensor);

		if (proximityWakeLock != null && proximityWakeLock.isHeld())
			proximityWakeLock.release();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only a screen that was locked when this call screen opened gets its keyguard re-enabled.
		if (m_ScreenWasLocked) {
			if (m_Lock != null) {
				m_Lock.reenableKeyguard();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// While the screen was locked at creation, these flags show this window over the lock
		// screen, dismiss the keyguard and turn the screen on.
		if (m_ScreenWasLocked) {
			if (m_Lock != null) {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			}

		}
	}

	@Override
	protected void onDestroy() {
		// The static references are dropped with this screen, so it can be collected.
		if (activity == this)
			activity = null;
		if (contextToSMS == this)
			contextToSMS = null;
		// After the early finish in onCreate there is nothing else to clean up.
		if (audioManager == null) {
			super.onDestroy();
			return;
		}
		// restore the audio state and stop the timer and sensor
		if (audioManager.isMicrophoneMute())
			audioManager.setMicrophoneMute(false);
		if (audioManager.isSpeakerphoneOn())
			audioManager.setSpeakerphoneOn(false);
		timerHandler.removeCallbacks(timerRunnable);
		unregisterSensorListener();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back sends the task to the background instead of finishing, so the call screen and its
		// timer keep running.
		moveTaskToBack(true);
	}

	/**
	 * Sets the layout height to half of (height - width) plus add, with the fraction dropped by
	 * the int cast.
	 */
	@SuppressWarnings("deprecation")
	private static void setTopLayoutHeight(Context context,
			RelativeLayout layout, int add) {
		RelativeLayout.LayoutParams laParams = null;
		int screenWidth = Utils.getScreenWidth(context);
		int screenHeight = Utils.getScreenHeight(context);
		int layoutHeight = (int) ((float) (screenHeight - screenWidth) / 2)+ add;
		laParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		laParams.height = layoutHeight;
		layout.setLayoutParams(laParams);
	}

	@Override
	public void Call(ContactNumber contactNumber) {
	}

	/**
	 * Turns an OPEN_* value into an intent: call log for recents, contact picker for search, an
	 * empty dial pad for the dialer, and the call-button screen for anything else.
	 */
	@Override
	public void OpenPage(int whatToOpen) {
		Intent intent;
		if (whatToOpen == OPEN_NATIVE_RECENTS) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
		} else if (whatToOpen == OPEN_NATIVE_SEARCH) {
			intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
		} else if (whatToOpen == OPEN_NATIVE_DIALER) {
			intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:"));
		} else {
			intent = new Intent(Intent.ACTION_CALL_BUTTON);

		}
		startActivityForResult(intent, REQUEST_PICK_CONTACT);

	}

	@Override
	public void OpenContactDetailsDialog(ContactNumber chosenContact) {

	}

	/**
	 * Does nothing after the end button has run. Otherwise it stops the timer, starts the overlay,
	 * and fades out the six call controls while fading in the call-ended text. The controls are
	 * disabled so they cannot be tapped once invisible.
	 */
	@Override
	public void OnCallFinished(boolean fromActivity) {

		if (!m_xButtonWasPressed) {
			timerHandler.removeCallbacks(timerRunnable);
			showEndOfCallLayout(fromActivity);
			TextView  callEndedText = (TextView) findViewById(R.id.callEndedText);
			btn_x.setEnabled(false);
			ObjectAnimator fadeOutAnimationBtn_x = ObjectAnimator.ofFloat(btn_x,
					"alpha", 1, 0);
			ObjectAnimator fadeOutAnimationDialPadButton = ObjectAnimator
					.ofFloat(dialerPadButton, "alpha", 1, 0);
			ObjectAnimator fadeOutAnimationSpeakerButton = ObjectAnimator
					.ofFloat(speakerButton, "alpha", 1, 0);
			ObjectAnimator fadeOutAnimationMuteButton = ObjectAnimator
					.ofFloat(muteButton, "alpha", 1, 0);
			ObjectAnimator fadeOutAnimationBlueToothButton = ObjectAnimator
					.ofFloat(bluetoothButton, "alpha", 1, 0);
			ObjectAnimator fadeOutAnimationAddPersonButton = ObjectAnimator
					.ofFloat(addPersonButton, "alpha", 1, 0);
			ObjectAnimator fadeInAnimationCallEndedText = ObjectAnimator
					.ofFloat(callEndedText, "alpha", 0, 1);
			

			AnimatorSet animatorSet = new AnimatorSet();
			// The set's 500 ms duration applies to each of the fades it plays together.
			animatorSet.setDuration(500);
			// This runs all the fades at the same time
			animatorSet.playTogether(fadeInAnimationCallEndedText,fadeOutAnimationBtn_x,fadeOutAnimationDialPadButton,
									fadeOutAnimationSpeakerButton, fadeOutAnimationMuteButton, 
									fadeOutAnimationBlueToothButton,fadeOutAnimationAddPersonButton);
			animatorSet.start();
			dialerPadButton.setEnabled(false);
			speakerButton.setEnabled(false);
			muteButton.setEnabled(false);
			bluetoothButton.setEnabled(false);
			addPersonButton.setEnabled(false);
		}

	}

	/**
	 * Fades the overlay from alpha 0 to 1 over 500 ms without changing its visibility.
	 */
	public void showEndOfCallLayout(final RelativeLayout endOfCallBlackLayout) {
		ObjectAnimator anim = ObjectAnimator.ofFloat(endOfCallBlackLayout,
					"alpha", 0, 1);
		anim.setDuration(500);
		anim.start();

	}

	
	
	/**
	 * From the activity the overlay starts after 700 ms, so the 500 ms control fades have ended
	 * first. Otherwise it starts at once.
	 */
	public void showEndOfCallLayout(boolean fromActivity) {
		final RelativeLayout endOfCallBlackLayout = (RelativeLayout) findViewById(R.id.endOfCallBlackLayout);
		
		if (fromActivity) {
			new Handler().postDelayed(new Runnable() {
	
				@Override
				public void run() {
					showEndOfCallLayout(endOfCallBlackLayout);
	
				}
			}, 700);
		}
		 
		else {
			showEndOfCallLayout(endOfCallBlackLayout);
		}
		
		// Fades the overlay out, then sets it GONE when the fade ends.
		final ImageView closeEndOFCallLayout = (ImageView) findViewById(R.id.closeEndOFCallLayout);
		closeEndOFCallLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Once faded out, the overlay is hidden, so its recall and message controls no
				// longer take touches.
				ObjectAnimator anim = ObjectAnimator.ofFloat(endOfCallBlackLayout,
						"alpha", 1, 0);
				anim.setDuration(500);
				anim.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						endOfCallBlackLayout.setVisibility(View.GONE);
					}
				});
				anim.start();
				
			}
		});
		
		
		// Opens messaging for the caller's number.
		RelativeLayout messageLayout = (RelativeLayout) findViewById(R.id.messageLayout);
		messageLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Utils.sendMessage(context, m_incomingNumber);
				
			}
		});
		

		// When the invite is still pending, the banner stays on top in its end color, and the
		// close button is pushed below it by its height plus 10 px. Otherwise the overlay is
		// raised over everything, banner included.
		if (showInviteEndOfCall){
			txtMsg.bringToFront();
			txtMsg.setBackgroundColor(getResources().getColor(
					R.color.yellow_banner_background_end));
			txtMsg.setTextColor(getResources().getColor(
					R.color.grey_banner_text));
			
			RelativeLayout.LayoutParams closeEndOFCallLayoutLayoutParams = (RelativeLayout.LayoutParams) closeEndOFCallLayout
					.getLayoutParams();
			closeEndOFCallLayoutLayoutParams.topMargin = txtMsg.getHeight()+10;
			closeEndOFCallLayout.setLayoutParams(closeEndOFCallLayoutLayoutParams);
					
		}else{
			endOfCallBlackLayout.bringToFront();
		}
			
		TextView  reCallText = (TextView)findViewById(R.id.recallText);			
		reCallText.setText(getResources().getString(R.string.end_of_call_call_back));
		RelativeLayout reCallLayout = (RelativeLayout) findViewById(R.id.reCallLayout);
		// Calls the number back using the user's stored profile. It reads skin 14 and empty
		// strings when those preferences are missing, and the caller status is stored in
		// GlobalObject first.
		reCallLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
                GlobalObject globalObject   = GlobalObject.getInstance();
                globalObject.setIsPicUpUser(isUserOnPicup);
                
                SharedPreferences mPreferences = context
                        .getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE);

                int mCurrentSkin = mPreferences.getInt("profile_skin_color",
                		14);
                String mDeviceNumber = mPreferences.getString("phone_number","");
                String mProfileText = mPreferences.getString("currentUserProfileText","");

                Bitmap mProfileImage;
                String image = mPreferences.getString("profile_image","");
                
                
                if (image.length()>0){
					// An empty stored image uses a random picture resource instead.
					byte[] mImageByte = Base64.decode(image.getBytes(), Base64.DEFAULT);
					mProfileImage = ScalingUtilities.decodeImage(mImageByte, 480, 480, ScalingUtilities.ScalingLogic.CROP);
				}else {
					mProfileImage = BitmapFactory.decodeResource(
							getResources(), Utils.randomizeBlackAndWhitePicture());
				}
		
			// The ContactNumber gets id -1 with the name shown on this screen and the caller's
			// number.
			CallHandler.Call(AnswerActivity.this.context, mProfileImage,
					mCurrentSkin, mDeviceNumber,
					new ContactNumber(-1, contactName,
							m_incomingNumber), true, mProfileText);
		}
		});
}

	/**
	 * A finished call clicks the end button, running the whole end-of-call flow. Otherwise the
	 * speaker and mute states are reapplied and the chosen page is opened, with the dialer taking
	 * precedence over add-person and Bluetooth.
	 */
	@Override
	public void onWindowClosed(boolean isSpeakerOn, boolean isMuteOn,
			boolean didPressDialer, boolean didPressAddPerson,
			boolean didPressBluetooth, boolean finishedCall) {
		if (finishedCall) {
			btn_x.performClick();

		} else {
			if (isSpeakerOn) {
				// The ripple is queued on the view's message queue, and its 1 ms duration shows
				// the on state at once.
				speakerRipple.post(new Runnable() {
					@Override
					public void run() {
						speakerRipple.setRippleFadeDuration(75);
						speakerRipple.setRipplePersistent(true);
						speakerRipple.setRippleDuration(1);
						speakerRipple.performRipple();
					}
				});
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				audioManager.setSpeakerphoneOn(true);
				speakerClicked = true;
			}
			if (isMuteOn) {
				muteRipple.post(new Runnable() {
					@Override
					public void run() {
						muteRipple.setRippleFadeDuration(75);
						muteRipple.setRipplePersistent(true);
						muteRipple.setRippleDuration(1);
						muteRipple.performRipple();

					}
				});
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				audioManager.setMicrophoneMute(true);
				micClicked = true;
			}

			if (didPressDialer) {
				callMaker.OpenPage(OPEN_NATIVE_DIALER);
			} else if (didPressAddPerson || didPressBluetooth) {
				callMaker.OpenPage(OPEN_NATIVE);
			}
		}

	}

}

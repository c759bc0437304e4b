/*
 * Shows the screen for an outgoing call and reacts to its progress. onCreate restores the contact
 * picture, name, skin and audio toggles from the launch intent and OutgoingCallWindowManager, then
 * starts a self-reposting timer that waits for the call to be answered and afterwards ticks the
 * call clock. The end button, or an outside call to startEndOfCallProcess, stops that timer, fades
 * out the controls and shows an end-of-call overlay with recall and message actions. Static fields
 * hold the current views, bitmap and context so the static UpdateImageContact and
 * UpdateTextContact can refresh the live screen, and onDestroy undoes the audio, sensor, bitmap
 * and timer state.
 */
package com.mirenix.picupdialer.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.interfaces.CallMaker;
import com.mirenix.picupdialer.app.interfaces.OutgoingCallCallbacks;
import com.mirenix.picupdialer.app.model.ContactNumber;
import com.mirenix.picupdialer.app.network.MessageDTO;
import com.mirenix.picupdialer.app.receiver.OutgoingCallReceiver;
import com.mirenix.picupdialer.app.util.CallHandler;
import com.mirenix.picupdialer.app.util.CustomFontsLoader;
import com.mirenix.picupdialer.app.util.ScalingUtilities;
import com.mirenix.picupdialer.app.util.SendSMS;
import com.mirenix.picupdialer.app.util.SkinsHandler;
import com.mirenix.picupdialer.app.util.TrackerHandler;
import com.mirenix.picupdialer.utils.MixPanel;
import com.mirenix.picupdialer.utils.Utils;

/**
 * Acts as its own CallMaker through the callMaker field, so the dial pad, Bluetooth and add-person
 * buttons all route through OpenPage, and as the OutgoingCallCallbacks target that can start the
 * end-of-call process.
 */
public class OutgoingActivity extends Activity implements CallMaker,OutgoingCallCallbacks {


    /**
     * Log tag for every message here; the error reports pass the literal "OutgoingScreenActivity"
     * instead.
     */
    static final String TAG = "OutgoingScreenActivity";
    /**
     * Set in onCreate and read by the static methods and the StopRingtone task, so those only work
     * once an instance has been created.
     */
    static Context context;
    private int skin;
    public static Activity activity;
    public static boolean activityFullyLoaded;
    public static boolean activityLoadedCompletely = false;
    public static final String INVITE = "false";
    /**
     * Intent extra keys read in onCreate: skin index, placeholder index, display name, and speaker
     * and mic flags sent as ints where any nonzero value means on.
     */
    public static final String SELECTED_SKIN_NAME = "selectedSkin" ;
    public static final String SELECTED_PLACEHOLDER_POSITION = "selectedPlaceholderPosition" ;
    public static final String SELECTED_NAME = "selectedName" ;
    public static final String SPEAKER_STATE = "speakerState" ;
    public static final String MIC_STATE = "micState" ;
    public static final String TAKEN_BITMAP_NAME = "takenBitmap" ;
    public static final String SENT_BITMAP_NAME = "sentBitmap" ;

    /**
     * Page codes for OpenPage; OPEN_NATIVE matches none of the other three, so it reaches the
     * ACTION_CALL_BUTTON branch.
     */
    public static final int OPEN_NATIVE = 12;
    public static final int OPEN_NATIVE_RECENTS = 0;
    public static final int OPEN_NATIVE_DIALER = 1;
    public static final int OPEN_NATIVE_SEARCH = 2;

    public static Bitmap bitmapFromService = null;
    /**
     * Static so that checkInviteStatus can place the banner just below this layout once it has
     * been measured.
     */
    private static RelativeLayout topLayout;
    private RelativeLayout bottomLayout;
    private static TextView inviteText;
    private static ImageView invite;


    private RelativeLayout container;

    private String userName;
    private ImageView muteButton;
    private MaterialRippleLayout muteRipple;
    private ImageView speakerButton;
    private MaterialRippleLayout speakerRipple;
    private ImageView dialPadButton;
    private ImageView blueToothButton;
    private ImageView addPersonButton;
    private ImageView btn_x;
    /**
     * Current toggle states, first filled from the intent extras and flipped after each tap; they
     * decide whether the next tap turns the function on or off.
     */
    private boolean micClicked = false;
    private boolean speakerClicked = false;
    private AudioManager audioManager = null;
    /**
     * Wall-clock time at which the call counted as answered; DisplayClock measures elapsed time
     * from here.
     */
    private long startTime = 0L;
    private TextView callTime;
    /**
     * Prefix put in front of the clock text; it stays empty here, so the clock shows only mm:ss.
     */
    private String mCallEndedStr = "";
    /**
     * Switches timerRunnable from polling for an answer to updating the clock, and tells
     * CloseOutgoingCallScreen whether a final clock update is needed.
     */
    private boolean callAnswered = false;
    private static TextView txtMsg;
    private static TextView callingText;
    private static TextView userNotRegistered;
    private SharedPreferences mPreferences;

    /**
     * Static so outside callers can swap the picture; onDestroy sets it to null so later static
     * updates return early instead of touching a dead view.
     */
    private static ImageView imageContact = null;
    /**
     * Bitmap decoded by UpdateImageContact; it is recycled and cleared in onDestroy.
     */
    private static Bitmap imageContactBitmap = null;
    private static GlobalObject globalObject = null;
    private Runnable timerRunnable = null;
    private Handler timerHandler = null;
    private TextView txContactName;
    private TextView txLocation;
    private TextView textMsgView;
    private PowerManager powerManager;
    private PowerManager.WakeLock proximityWakeLock;
    private Sensor myProximitySensor;
    private static boolean muteState = false;
    private SensorManager mySensorManager;
    private boolean firstActivityResume = false;
    /**
     * Button listeners call through this interface reference rather than calling OpenPage
     * directly.
     */
    private CallMaker callMaker = this;
    boolean firstOnResume = true;
    private ObjectAnimator textBlinkingAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in the background: it waits three seconds and then stops the ringtone, without
        // blocking screen setup.
        new StopRingtone().execute();
        // If the receiver reports the phone is already idle, the call is over and the splash
        // screen is opened instead, with none of the call screen's setup.
        if(OutgoingCallReceiver.getState() != null) {
            String phoneState = OutgoingCallReceiver.getState();
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))
            {
                Intent intent = new Intent(this,SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            }
        }

        activity = this;
        Log.i(TAG,"Create");

        context = this;
        setContentView(R.layout.ongoing_call_screen);
        // sending the screen name to analytics
        TrackerHandler.sendScreen((PicUpApplication) getApplication(), "Outgoing call screen");

        // Private preferences shared with the rest of the app; app_state picks the analytics
        // event, and the recall action reads the user's own profile from here.
        mPreferences = getSharedPreferences("PicUpPreferences",
                Context.MODE_PRIVATE);

        // Value 0 logs a camera call and 1 logs a profile call; any other value sends no event.
        int state = mPreferences.getInt("app_state", 0);
        switch (state) {
            case 0:
                TrackerHandler.sendEvent((PicUpApplication) getApplication(), "Calls", "Call outgoing camera", null);
                break;
            case 1:
                TrackerHandler.sendEvent((PicUpApplication) getApplication(), "Calls", "Call outgoing profile", null);
                break;
        }

        globalObject = GlobalObject.getInstance();

        Intent intent = getIntent();

        timerHandler = new Handler();
        RoundedImageView sentPic = (RoundedImageView)findViewById(R.id.sentPic);

        // Shows the picture this user sent with the call; when there is none, the view keeps
        // whatever the layout gives it.
        Bitmap sentImage = OutgoingCallWindowManager.GetSentBitmap();
        if(sentImage != null){
            sentPic.setImageBitmap(sentImage);
        }


        userName = intent.getStringExtra(SELECTED_NAME);

        skin = intent.getIntExtra(SELECTED_SKIN_NAME, 0);

        speakerClicked = intent.getIntExtra(SPEAKER_STATE, 0) != 0;
        micClicked = intent.getIntExtra(MIC_STATE, 0) != 0;

        // Must be assigned before UpdateImageContact runs, because that method does nothing while
        // imageContact is null.
        imageContact = (ImageView) findViewById(R.id.imageContact);
        Log.v(TAG, "Updating UpdateImageContact from activity");
        UpdateImageContact();

        callingText = (TextView)findViewById(R.id.callingText);
        callingText.setVisibility(View.VISIBLE);


        //IF THE USER NOT A ON PICUP
        String isPicUpUser =  globalObject.getIsPicUpUser();
        // For a callee known to be a phone but not on PicUp, a colored placeholder chosen by the
        // intent's position (default 0) is shown at once; the delayed swap queued by
        // UpdateImageContact can still replace it about 2.5 seconds later.
        if (!isPicUpUser.equals("user_not_a_cell_phone")) {

            if (isPicUpUser.equals("user_not_on_picup")) {

                int selectedPlaceholderPosition = intent.getIntExtra(SELECTED_PLACEHOLDER_POSITION, 0);
                imageContact.setImageResource(Utils.coloredPlaceholders[selectedPlaceholderPosition]);

            }
        }

        btn_x = (ImageView) findViewById(R.id.btn_x);

        // Also serves as a marker for onDestroy: it stays null when onCreate finished early for an
        // idle phone.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        //Calling Name
        txContactName = (TextView) findViewById(R.id.txContactName);
        //Mute Button
        muteButton = (ImageView) findViewById(R.id.muteButton);
        //Mute Button Layout
        muteRipple = (MaterialRippleLayout) findViewById(R.id.muteRipple);
        //Speaker Button
        speakerButton = (ImageView) findViewById(R.id.speakerButton);

        //Bluetooth Button
        blueToothButton = (ImageView) findViewById(R.id.bluetoothButton);
        //Add to Contacts Button
        addPersonButton = (ImageView) findViewById(R.id.addPersonButton);
        //DialPad Button
        dialPadButton = (ImageView) findViewById(R.id.dialerPadButton);
        //Speaker Layout
        speakerRipple = (MaterialRippleLayout) findViewById(R.id.speakerRipple);

        // Opens the system dialer with an empty tel: number through OpenPage.
        dialPadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.VibrateOnButtonClick(context);
                callMaker.OpenPage(OPEN_NATIVE_DIALER);
            }
        });

        inviteText = (TextView) findViewById(R.id.inviteText);
        callTime = (TextView) findViewById(R.id.callTime);

        txContactName.setText(userName);
        txContactName.setTypeface(CustomFontsLoader.getTypeface(context, CustomFontsLoader.ROBOTO_THIN));

        // Fades the label from 0.3 to 1 alpha and back, 850 ms each way, with no end. It is
        // cancelled in onDestroy; the label is only hidden once the call is answered.
        textBlinkingAnim = ObjectAnimator.ofFloat(callingText, "alpha", .3f, 1f);
        textBlinkingAnim.setRepeatMode(ValueAnimator.REVERSE);
        textBlinkingAnim.setRepeatCount(ValueAnimator.INFINITE);
        textBlinkingAnim.setDuration(850);
        textBlinkingAnim.start();

        txContactName.setGravity(Gravity.CENTER);

        callTime.setTypeface(CustomFontsLoader.getTypeface(context, CustomFontsLoader.ROBOTO));

        txLocation = (TextView) findViewById(R.id.txLocation);
        txLocation.setVisibility(View.GONE);

        // Order matters: startEndOfCallProcess stops the timer and starts the overlay and fades
        // first, endCall then vibrates, stops the ringtone and hangs up, and
        // CloseOutgoingCallScreen freezes the clock and removes the proximity listener four
        // seconds later.
        btn_x.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startEndOfCallProcess(true);
                btn_x.setEnabled(false);
                endCall();
                CloseOutgoingCallScreen(context);
            }
        });

        // Each tap sets in-call audio mode and then flips the microphone mute; turning it on
        // leaves a persistent ripple as the visual "on" state, while turning it off plays a short
        // fading ripple that clears it.
        muteButton.setOnClickListener(new View.OnClickListener() {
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
            }
        });

        // Same toggle pattern as mute, applied to the speakerphone.
        speakerButton.setOnClickListener(new View.OnClickListener() {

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
            }
        });

        // Restores a speaker state kept by OutgoingCallWindowManager. The ripple is posted so it
        // runs after onCreate returns, while the audio route changes at once.
        if (OutgoingCallWindowManager.getSpeakerStatus()) {

            speakerRipple.post(new Runnable() {
                @Override
                public void run() {


                    speakerRipple.setRippleFadeDuration(75);
                    speakerRipple.setRipplePersistent(true);
                    speakerRipple.setRippleDuration(350);
                    speakerRipple.performRipple();

                }
            });

            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(true);
        }

        topLayout = (RelativeLayout) findViewById(R.id.topLayout);
        bottomLayout = (RelativeLayout)findViewById(R.id.bottomLayout);

        // The two bars split the height left after a square as wide as the screen. On a 1080x1920
        // screen each half is 420, so the top bar gets 400 and the bottom bar 440, which together
        // still add up to 840.
        setTopLayoutHeight(context, topLayout, -20);
        setTopLayoutHeight(context, bottomLayout, 20);

        // Colors the bars for the skin index taken from the intent, defaulting to 0.
        SkinsHandler skinsManager = new SkinsHandler(context.getApplicationContext(), this.skin, false);
        skinsManager.setGradientBackground(this.bottomLayout, SkinsHandler.TRANSPARENCY_LEVEL_LOW, false);
        skinsManager.paintViewBackground(this.topLayout, true);


        // Restores a mic mute kept by OutgoingCallWindowManager, posted for the same reason as the
        // speaker ripple; micClicked comes from the intent, not from this status.
        if (OutgoingCallWindowManager.getMicStatus()) {

            muteButton.post(new Runnable() {
                @Override
                public void run() {

                    muteRipple.setRippleFadeDuration(75);
                    muteRipple.setRipplePersistent(true);
                    muteRipple.setRippleDuration(350);
                    muteRipple.performRipple();

                }
            });

            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setMicrophoneMute(true);

        }

        // Runs every 500 ms. Until the call counts as answered it checks GlobalObject, or the
        // 15-second fallback flag. On the first tick that sees an answer it records startTime,
        // swaps the calling label for the clock, enables the Bluetooth and add-person buttons and
        // stops the ringtone. Each later tick redraws the clock.
        timerRunnable = new Runnable() {
           public void run() {

               if(!callAnswered)
               {
                   // Returning here skips the re-post at the end, so a null GlobalObject ends the
                   // loop for good.
                   if(globalObject == null)
                   {
                       return;
                   }

                   if(globalObject.IsCallAnswered() || m_StartCountingTime)
                   {
                       startTime = System.currentTimeMillis();
                       callingText.setVisibility(View.INVISIBLE);
                       callAnswered =true;
                       onClickFrozenButtons();

                       YoYo.with(Techniques.FadeOut).playOn(callingText);
                       //cancel the timerRunnable code
                       timerHandler.removeCallbacks(timerRunnable);
                       callTime.setVisibility(View.VISIBLE);

                       YoYo.with(Techniques.FadeIn).playOn(callTime);

                       //Stop Ringing-Tone
                       OutgoingCallWindowManager.StopPlayingRingtone();
                   }
               }
               else{
                   DisplayClock();
               }

               timerHandler.postDelayed(this, 500);
            }
        };

        // The first tick runs as soon as the main thread is free; stopping the loop needs
        // removeCallbacks, as startEndOfCallProcess and onDestroy do.
        timerHandler.postDelayed(timerRunnable, 0);

        Handler handler = new Handler();
        int delay = 15000; //milliseconds

        // After 15 seconds the timer treats the call as answered even if GlobalObject never
        // reports it, so the clock starts no later than then.
        handler.postDelayed(new Runnable(){
            public void run(){
                m_StartCountingTime = true;
            }
        }, delay);

        mySensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        myProximitySensor = mySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // On devices without a proximity sensor no wake lock is created, and the listener below
        // returns at once.
        if (myProximitySensor == null) {
            //Proximity Sensor cannot be defined!
        } else {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // While this lock is held, the screen turns off as long as the sensor reads near.
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,"proximity_off");
            // Not counted, so one release after several "near" readings turns the screen back on.
            proximityWakeLock.setReferenceCounted(false);

            if (myProximitySensor != null) {
                //Register the listener
                mySensorManager.registerListener(proximitySensorEventListener, myProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                Log.i(TAG, "onResume myProximitySensor");
            }
        }

        txtMsg = (TextView) findViewById(R.id.textMsgView);
        Log.v(TAG,"Updating UpdateTextContact from activity");
        // callingText is already assigned, so this can replace the calling label with the
        // picture-sent text when the callee is on PicUp.
        UpdateTextContact();
        textMsgView = (TextView) findViewById(R.id.userText);
        // Every underscore in the invite text is replaced with the display name; this needs the
        // SELECTED_NAME extra, because String.replace throws on a null replacement.
        userNotRegisteredText = context.getString(R.string.invite_after_call_text).replace("_", userName);
        checkInviteStatus(isPicUpUser);

        Log.v(TAG, "Finished onCreate");


    }


    @Override
    public void onResume() {
        super.onResume();

        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");

        Log.i(TAG,"onResume");

    }

    /**
     * Set by the 15-second fallback in onCreate; timerRunnable treats it like an answered call.
     */
    private boolean m_StartCountingTime = false;
    /**
     * Guard that makes startEndOfCallProcess run its work only once, whether the end button or an
     * outside callback comes first.
     */
    private boolean endOfCallProcessStarted = false;
    /**
     * Animates only alpha from 0 to 1 over 500 ms; visibility is left as it is.
     */
    public void showEndOfLayout(final RelativeLayout endOfCallBlackLayout){
        ObjectAnimator anim = ObjectAnimator.ofFloat(endOfCallBlackLayout,"alpha", 0f,1f);
        anim.setDuration(500);
        anim.start();
    }

    /**
     * Set when the invite banner is shown, and cleared once the user taps it to send the invite,
     * so the end-of-call overlay raises the banner only while the invite is still unsent.
     */
    private boolean showInviteEndOfCall = false;
    public void showEndOfCallLayout(boolean fromActivity){
        //WE WILL SHOW HERE OUR END OF CALL UI
        final RelativeLayout endOfCallBlackLayout = (RelativeLayout)this.findViewById(R.id.endOfCallBlackLayout);


        // From the end button, the overlay fade waits 700 ms, after the 500 ms control fade-out
        // has finished; from an outside trigger it starts at once.
        if(fromActivity) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showEndOfLayout(endOfCallBlackLayout);
                }
            }, 700);
        }else
        {
            showEndOfLayout(endOfCallBlackLayout);
        }
        final ImageView closeEndOFCallLayout = (ImageView)this.findViewById(R.id.closeEndOFCallLayout);
        closeEndOFCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing fades the overlay to zero alpha, then hides it, so its hidden recall and
                // message controls no longer take touches.
                ObjectAnimator anim = ObjectAnimator.ofFloat(endOfCallBlackLayout,"alpha", 1f,0f);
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

        RelativeLayout messageLayout = (RelativeLayout)this.findViewById(R.id.messageLayout);
        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens messaging for the number that was being called, kept in GlobalObject.
                Utils.sendMessage(context, globalObject.outgoingNumber);
            }
        });

        // Raises the banner above the overlay with end-of-call colors and pushes the close icon
        // down by the banner's height plus 10 px so the two don't overlap.
        if(showInviteEndOfCall){
            txtMsg.bringToFront();
            txtMsg.setBackgroundColor(getResources().getColor(R.color.yellow_banner_background_end));
            txtMsg.setTextColor(getResources().getColor(R.color.grey_banner_text));
            RelativeLayout.LayoutParams closeEndOFCallLayoutLayoutParams = (RelativeLayout.LayoutParams) closeEndOFCallLayout.getLayoutParams();
            closeEndOFCallLayoutLayoutParams.topMargin = txtMsg.getHeight()+10;
            closeEndOFCallLayout.setLayoutParams(closeEndOFCallLayoutLayoutParams);
        }

        TextView recallText = (TextView)this.findViewById(R.id.recallText);
        recallText.setText(getResources().getString(R.string.end_of_call_recall));
        RelativeLayout reCallLayout = (RelativeLayout)this.findViewById(R.id.reCallLayout);
        // Recall rebuilds this user's own profile from preferences: skin (default 14), phone
        // number, profile text, and a Base64 image decoded and cropped to 480x480, or a random
        // black-and-white picture when no image is stored. It then places the call after one
        // second with a ContactNumber whose id is -1, the same display name and the stored
        // outgoing number.
        reCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int mCurrentSkin = mPreferences.getInt("profile_skin_color", 14);
                final String mDeviceNumber = mPreferences.getString("phone_number", "");
                final String mProfileText = mPreferences.getString("currentUserProfileText", "");
                final Bitmap mProfileImage;
                String image = mPreferences.getString("profile_image", "");
                if (image.length() > 0) {
                    byte[] mImageByte = Base64.decode(image.getBytes(), Base64.DEFAULT);
                    mProfileImage = ScalingUtilities.decodeImage(mImageByte, 480, 480, ScalingUtilities.ScalingLogic.CROP);
                } else {
                    mProfileImage = BitmapFactory.decodeResource(getResources(),
                            Utils.randomizeBlackAndWhitePicture());
                }
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CallHandler.Call(context, mProfileImage, mCurrentSkin, mDeviceNumber, new ContactNumber(-1L, userName, globalObject.outgoingNumber), true, mProfileText);
                    }
                }, 1000);
            }
        });
    }

    @Override
    public void startEndOfCallProcess(boolean fromActivity){
        if(!endOfCallProcessStarted) {
            endOfCallProcessStarted = true;
            timerHandler.removeCallbacks(timerRunnable);

            showEndOfCallLayout(fromActivity);

            TextView callEndedText = (TextView) this.findViewById(R.id.callEndedText);
            btn_x.setEnabled(false);

            ObjectAnimator fadeOutAnimationBtn_x = ObjectAnimator.ofFloat(btn_x, "alpha", 1f, 0f);
            ObjectAnimator fadeOutAnimationDialPadButton = ObjectAnimator.ofFloat(dialPadButton, "alpha", 1f, 0f);
            ObjectAnimator fadeOutAnimationSpeakerButton = ObjectAnimator.ofFloat(speakerButton, "alpha", 1f, 0f);
            ObjectAnimator fadeOutAnimationMuteButton = ObjectAnimator.ofFloat(muteButton, "alpha", 1f, 0f);
            ObjectAnimator fadeOutAnimationBlueToothButton = ObjectAnimator.ofFloat(blueToothButton, "alpha", 1f, 0f);
            ObjectAnimator fadeOutAnimationAddPersonButton = ObjectAnimator.ofFloat(addPersonButton, "alpha", 1f, 0f);
            ObjectAnimator fadeInAnimationCallEndedText = ObjectAnimator.ofFloat(callEndedText, "alpha", 0f, 1f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(500);
            animatorSet.playTogether(
                    fadeInAnimationCallEndedText,
                    fadeOutAnimationBtn_x,
                    fadeOutAnimationDialPadButton,
                    fadeOutAnimationSpeakerButton,
                    fadeOutAnimationMuteButton,
                    fadeOutAnimationBlueToothButton,
                    fadeOutAnimationAddPersonButton
            );
            animatorSet.start();
            dialPadButton.setEnabled(false);
            speakerButton.setEnabled(false);
            muteButton.setEnabled(false);
            blueToothButton.setEnabled(false);
            addPersonButton.setEnabled(false);
            callingText.setVisibility(View.INVISIBLE);
        }
    }

    private static String userNotRegisteredText = "";
    /**
     * When outgoing views are not hidden and the callee is a phone that is not on PicUp, a yellow
     * invite banner appears and sends the invite SMS on tap. When OutgoingCallWindowManager hides
     * outgoing views, the invite SMS is sent at once whatever isPicUpUser says.
     */
    private void checkInviteStatus(String isPicUpUser) {
        if (!OutgoingCallWindowManager.hideOutgoingViews) {


            if (!isPicUpUser.equals("user_not_a_cell_phone")) {

                if (isPicUpUser.equals("user_not_on_picup")) {

                    showInviteEndOfCall = true;
                    txtMsg.setBackgroundColor(getResources().getColor(R.color.yellow_banner_background));
                    txtMsg.setTextColor(getResources().getColor(R.color.grey_banner_text));
                    txtMsg.setText(userNotRegisteredText);


                    txtMsg.setTypeface(CustomFontsLoader.getTypeface(context, CustomFontsLoader.ROBOTO));

                    txtMsg.setVisibility(View.VISIBLE);
                    txtMsg.post(new Runnable() {
                        @Override
                        public void run() {

                            // Posted because the top layout's height is only known after layout;
                            // it puts the banner's top edge right at the bottom of that bar.
                            txtMsg.setY(topLayout.getHeight());

                        }
                    });


                    txtMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                // The flag is cleared before sending, so the end-of-call overlay
                                // skips the banner. The banner fades out even if sending threw.
                                showInviteEndOfCall = false;
                                SendShareSMS();

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // Logs the exception with the line number from the top frame of
                                // its stack trace.
                                Utils.LogTheError(context, "OutgoingScreenActivity", ex.toString(), ex.getStackTrace()[0].getLineNumber());
                            }

                            ObjectAnimator animText = ObjectAnimator.ofFloat(txtMsg, "alpha", 1f, 0f);
                            animText.start();

                        }
                    });
                }
            }
        }else{
            try {
                SendShareSMS();

            } catch (Exception ex) {
                ex.printStackTrace();
                Utils.LogTheError(context, "OutgoingScreenActivity", ex.toString(), ex.getStackTrace()[0].getLineNumber());
            }
        }
    }
    /**
     * Starts a SendSMS task that texts the invite link to the number being called, then shows a
     * confirmation toast and records the invite in Mixpanel.
     */
    private void SendShareSMS() {
        String profileId = "";
        String uri;
        if (profileId.equals(""))
            uri = context.getString(R.string.invite_after_call_url);
        else
            uri = "http://share.example/home/viewupload/" + profileId;
        SendSMS sendSMS = new SendSMS(globalObject.outgoingNumber, context, uri);
        sendSMS.execute(OutgoingActivity.this);

        // showing invite toast once invite SMS was sent
        Toast.makeText(context, context.getString(R.string.call_screen_invitation_toast), Toast.LENGTH_LONG).show();

        MixPanel.Track("Invitation sent after outgoing call");
    }

    /**
     * Cross-fades the add-person and Bluetooth icons from their off to their on images over 500 ms
     * each, using two-layer TransitionDrawables.
     */
    private void changeButtonsLayout() {
        //Change Button Logic
        Drawable fromDrawableAddPerson = context.getResources().getDrawable(R.drawable.ic_addcontact_outgoingcall_off);
        Drawable toDrawableAddPerson = context.getResources().getDrawable(R.drawable.ic_addcontact_outgoingcall_on);

        Drawable[] framesAddPerson = { fromDrawableAddPerson, toDrawableAddPerson };

        TransitionDrawable transitionDrawableAddPerson = new TransitionDrawable(framesAddPerson);
        addPersonButton.setImageDrawable(transitionDrawableAddPerson);
        transitionDrawableAddPerson.startTransition(500);

        /********************************************/
        Drawable fromDrawableBlueToothButton = context.getResources().getDrawable(R.drawable.ic_bluetooth_off);
        Drawable toDrawableBlueToothButton = context.getResources().getDrawable(R.drawable.ic_bluetooth_on);

        Drawable[] framesBlueToothButton = { fromDrawableBlueToothButton, toDrawableBlueToothButton };

        TransitionDrawable transitionDrawableBlueToothButton = new TransitionDrawable(framesBlueToothButton);
        blueToothButton.setImageDrawable(transitionDrawableBlueToothButton);
        transitionDrawableBlueToothButton.startTransition(500);
    }





    @Override
    public void Call(ContactNumber contactNumber) {

    }

    /**
     * Maps the page code to a system intent: call log for RECENTS, contact picker for SEARCH, an
     * empty dialer for DIALER, and the call button action for any other code. It starts that
     * intent with REQUEST_PICK_CONTACT; when no app can handle it, the error is logged and a short
     * toast is shown.
     */
    @Override
    public void OpenPage(int whatToOpen) {

        Intent intent;
        if (whatToOpen == OPEN_NATIVE_RECENTS) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
        } else if (whatToOpen == OPEN_NATIVE_SEARCH) {
            intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        }
        else{
            if(whatToOpen == OPEN_NATIVE_DIALER){

                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:"));
            }
            else
                intent = new Intent(Intent.ACTION_CALL_BUTTON);
        }
        try {
            startActivityForResult(intent, REQUEST_PICK_CONTACT);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            Utils.LogTheError(context, "OutgoingScreenActivity", ex.toString(), ex.getStackTrace()[0].getLineNumber());
            Toast.makeText(this, "Cannot perform operation...", Toast.LENGTH_SHORT).show();
        }
    }

    public static final int REQUEST_PICK_CONTACT = 11;

    @Override
    public void OpenContactDetailsDialog(ContactNumber chosenContact) {

    }

    @Override
    protected void onPause() {
        Log.i(TAG,"onPause");
        super.onPause();

    }

    @Override
    public void onDestroy() {
        // Clean up
        Log.i(TAG,"onDestroy");
        // After the early finish in onCreate there is nothing to clean up.
        if (audioManager == null) {
            super.onDestroy();
            return;
        }
        if (audioManager.isMicrophoneMute()) {
            audioManager.setMicrophoneMute(false);
        }

        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
        }

        if(imageContactBitmap != null && !imageContactBitmap.isRecycled()) {
            imageContactBitmap.recycle();
            imageContactBitmap = null;
        }

        imageContact = null;

        //cancel the timerRunnable code
        timerHandler.removeCallbacks(timerRunnable);
        textBlinkingAnim.cancel();
        //Unregister Sensor Listener
        unregisterSensorListener();
        //Stop ringtone
        OutgoingCallWindowManager.StopPlayingRingtone();

        super.onDestroy();
    }

    /**
     * Formats the time since startTime as minutes and seconds. For example, 125,400 ms becomes 125
     * s, which gives 2 minutes and 5 seconds and the text "02:05"; past 99 minutes the minutes
     * simply get wider.
     */
    private void DisplayClock() {
        long millis = System.currentTimeMillis() - startTime;
        int seconds = (int) (millis / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;

        String callTimeText = String.format("%s%02d:%02d", mCallEndedStr, minutes,
                seconds);
        callTime.setText(callTimeText);
    }

    SensorEventListener proximitySensorEventListener
            = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (proximityWakeLock == null) {
                    //No wake lock, nothing to do
                    return;
                } else {
                    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        if (event.values[0] == 0) {

                            proximityWakeLock.acquire();

                        } else if (proximityWakeLock.isHeld()) {

                            proximityWakeLock.release();

                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
                Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
            }
        }

    };
    /**
     * Removes the proximity listener and releases a held lock so the screen comes back on. Both
     * steps check for a missing sensor or lock first.
     */
    protected void unregisterSensorListener() {

        if(myProximitySensor != null) {

            //Unregister ProximityListener
            mySensorManager.unregisterListener(proximitySensorEventListener, myProximitySensor);
        }

        if(proximityWakeLock != null && proximityWakeLock.isHeld() )
        {
            proximityWakeLock.release();
        }
    }
        /**
         * For an answered call it draws the clock one last time and stops the timer. The sensor
         * listener stays for four more seconds, so the screen keeps reacting to the ear during
         * that time.
         */
        public void CloseOutgoingCallScreen(Context context) {
        Log.i(TAG,"CloseOutgoingCallScreen");

        if (callAnswered) {
            DisplayClock();
            //cancel the timerRunnable code
            timerHandler.removeCallbacks(timerRunnable);
        }


        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Unregister Sensor Listener
                unregisterSensorListener();
            }
        }, 4000);
    }



    /**
     * Same as CloseOutgoingCallScreen, but also finishes the activity right away; onDestroy then
     * does the remaining cleanup.
     */
    public void RemoveOutgoingCallScreen(Context context) {
        Log.i(TAG,"OutgoingCallScreen");
        CloseOutgoingCallScreen(context);
        finish();
    }

    /**
     * Vibrates, stops the ringtone, then asks Utils to hang up the telephony call.
     */
    private void endCall() {

        Log.i(TAG,"endCall");
        Utils.VibrateOnButtonClick(context);
        //Stop Ringing sound
        OutgoingCallWindowManager.StopPlayingRingtone();
        Utils.TelephonyEndCall(context);
    }

    /**
     * Needs GlobalObject and the static context to be set; it only changes the label when the
     * callee's status is "user_on_picup".
     */
    public static void UpdateTextContact(){
        if(callingText != null && globalObject.getIsPicUpUser().equals("user_on_picup")){
                callingText.setText(context.getResources().getString(R.string.picture_sent));
        }
    }

    public static void changeContactName() {
    }

    /**
     * Decodes the picture in the latest push-back message to a 480x480 crop. If any step throws,
     * for example because no message has arrived, it falls back to the contact bitmap from
     * OutgoingCallWindowManager when there is one and logs the error. The view is invalidated
     * either way.
     */
    public static void UpdateImageContact(){
        Log.v(TAG, "Called UpdateImageContact");
        if(imageContact == null){
            Log.v(TAG, "Not updating image!");
            return;
        }
        try{
            MessageDTO dto = globalObject.GetPushBackData().GetMessage();
            Log.v(TAG, "got DTO");
            imageContactBitmap  = ScalingUtilities.decodeImage(dto.getPicture(), 480, 480, ScalingUtilities.ScalingLogic.CROP);
            Log.v(TAG,"got Bitmap");
            setImageContactDrawable(imageContactBitmap, context);
        }catch(Exception ex){
            Bitmap takenBitmap = OutgoingCallWindowManager.GetContactBitmap();
            Log.v(TAG, "got takenBitmap");
            if(takenBitmap != null){
                Log.v(TAG, "calling setImageContactDrawable with takenBitmap");
                setImageContactDrawable(takenBitmap, context);
            }
            Utils.LogTheError(context, "OutgoingScreenActivity", ex.toString(), ex.getStackTrace()[0].getLineNumber());
        } finally{
            imageContact.invalidate();
        }
    }

    /**
     * Waits 2.5 s, vibrates, fades the picture out over 250 ms, swaps the bitmap and fades it back
     * in over 250 ms. The bitmap and view are checked again after the fade-out because onDestroy
     * may recycle the bitmap or null the view in between; imageContact must be non-null when this
     * is called.
     */
    public static void setImageContactDrawable(final Bitmap bitmapTo, final Context con) {
        imageContact.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (bitmapTo != null && !bitmapTo.isRecycled()) {
                    Utils.VibrateOnButtonClick(context);

                    ObjectAnimator animFadeOut = ObjectAnimator.ofFloat(imageContact, "alpha", 1f, 0f);
                    animFadeOut.setDuration(250);
                    animFadeOut.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (imageContact != null && bitmapTo != null && !bitmapTo.isRecycled()) {
                                Log.v(TAG, "Settings image");
                                imageContact.setImageBitmap(bitmapTo);
                                ObjectAnimator animFadeIn = ObjectAnimator.ofFloat(imageContact, "alpha", 0f, 1f);
                                animFadeIn.setDuration(250);
                                animFadeIn.start();
                            } else {
                                Log.v(TAG, "bitmapTo is null or Recycled! Not updating image");
                                return;
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    animFadeOut.start();
                } else {
                    Log.v(TAG, "bitmapTo is null or Recycled! Not updating image");
                    return;
                }
            }
        }, 2500);
    }

    /**
     * Sets the height to half of the space left over by a square as wide as the screen, plus the
     * given offset, which may be negative.
     */
    private static void setTopLayoutHeight(Context context, RelativeLayout layout, int add) {
        int screenWidth = Utils.getScreenWidth(context);
        int screenHeight = Utils.getScreenHeight(context);

        int layoutHeight = (int)((screenHeight-screenWidth)/2f)+add;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        params.height = layoutHeight;
        layout.setLayoutParams(params);
    }

    /**
     * Wired only once the call is answered, so before that the Bluetooth and add-person buttons
     * have no tap handler; both open page OPEN_NATIVE.
     */
    private void onClickFrozenButtons() {

        blueToothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.VibrateOnButtonClick(context);
                callMaker.OpenPage(OPEN_NATIVE);
            }
        });
        addPersonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.VibrateOnButtonClick(context);
                callMaker.OpenPage(OPEN_NATIVE);
            }
        });

    }

    /**
     * Sends the whole task to the background instead of finishing, so the call screen and its
     * timer keep running.
     */
    @Override
    public void onBackPressed() {

        // moves the task to the back instead of closing the screen
        moveTaskToBack(true);
    }

    /**
     * Stops the ringtone after a short delay.
     */
    static class StopRingtone extends AsyncTask<Object, Void, Void> {
        /**
         * Static nested task, so it holds no reference to the activity; it sleeps three seconds
         * off the main thread before stopping the ringtone, and logs through the static context if
         * that fails.
         */
        @Override
        protected Void doInBackground(Object... params) {
            try {
                Thread.sleep(3000);
                OutgoingCallWindowManager.StopPlayingRingtone();
            } catch (Exception ex) {
                ex.printStackTrace();
                Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
            }
            return null;
        }
    }

}

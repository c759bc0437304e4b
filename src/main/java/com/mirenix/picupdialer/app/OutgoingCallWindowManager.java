/*
 * Shows a full-width overlay window for an outgoing call, drawn through WindowManager above other
 * apps, with the callee's name and photo, the picture being sent, a blinking calling label, and
 * mute, speaker and end-call controls driven through AudioManager. The constructor stores the
 * call's data, mostly in static fields, and Create must run next: it inflates and adds the view,
 * wires the buttons and starts PlaySoundTask, which plays a looping tone after a 1.5 second wait
 * unless the call has ended. Later the overlay is replaced by OutgoingActivity through
 * StartOutgoingScreenActivity, or torn down through the X button or RemoveOutgoingCallScreen.
 * Static getters and the static RemoveView and StopPlayingRingtone let other classes read this
 * state and clean up without holding an instance.
 */
package com.mirenix.picupdialer.app;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nineoldandroids.animation.ObjectAnimator;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.interfaces.OutgoingCallCallbacks;
import com.mirenix.picupdialer.app.model.User;
import com.mirenix.picupdialer.app.util.CallHandler;
import com.mirenix.picupdialer.app.util.CustomFontsLoader;
import com.mirenix.picupdialer.app.util.ScalingUtilities;
import com.mirenix.picupdialer.app.util.SkinsHandler;
import com.mirenix.picupdialer.utils.MixPanel;
import com.mirenix.picupdialer.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Static fields hold what other classes read or tear down without an instance, while per-call view
 * references and toggle flags stay on the instance; each new instance overwrites the static ones.
 */
public class OutgoingCallWindowManager
{
	
	private static final String TAG = "OutgoingCallWM";																			// Constants
	
	/**
	 * Points at the most recently constructed instance, assigned in the constructor.
	 */
	public static OutgoingCallWindowManager outgoingCallWindowManager = null;													// Static fields
	static WindowManager windowManager = null;
	private static View callView = null;
	private static Context context = null;
	private static ImageView btn_x , dialPadButton,muteButton, speakerButton, blueToothButton, addPersonButton;
	private static AudioManager audioManager = null;
	private static TextView callEndedText;
	/**
	 * micStatus and speakerStatus flip together with micClicked and speakerClicked on every tap,
	 * and are exposed through the static getters below.
	 */
	private static boolean micStatus;
	private static boolean speakerStatus;
	/**
	 * 0 until the not-on-PicUp banner is tapped, then 1; sent to OutgoingActivity as the INVITE
	 * extra.
	 */
	private static int inviteStatus;
	private static Bitmap imageContactBitmap = null;
	private static Bitmap sentImage = null;
	private static android.animation.ObjectAnimator textBlinkingAnim = null;
	/**
	 * Created by PlaySoundTask off the UI thread and released by StopPlayingRingtone; both sides
	 * touch it under the class lock once the tone is due to start.
	 */
	public static MediaPlayer mMediaPlayer = null;
	/**
	 * Overwritten by PlaySoundTask just before it lowers the music stream, and written back by
	 * StopPlayingRingtone when it stops a playing tone.
	 */
	private static int prevMusicVolume = 7;
	private static String inputText;
	/**
	 * Reset to false by the constructor and set to true when the banner is tapped.
	 */
	public static boolean hideOutgoingViews;
			
	private TextView  userNotRegistered;																						// Fields
	private TextView textMsgView;
	private TextView callTime;
	private ImageView invite;
	private TextView inviteText;
	private TextView callingText;
	private TextView txLocation;
	private RelativeLayout topLayout,bottomLayout;
	private int skin;
	/**
	 * Per-call toggle state that picks which branch a mute or speaker tap takes; sent to the
	 * activity as 1 or 0.
	 */
	private boolean micClicked = false,speakerClicked = false;
	private User user; 
	private GlobalObject globalObject = null;
	private WindowManager.LayoutParams params;
	/**
	 * Set once the X button has been handled: FadeOutXButton then does nothing, and
	 * StartOutgoingScreenActivity removes the overlay instead of opening the activity.
	 */
	private boolean m_xButtonWasPressed = false;
	private SharedPreferences mPreferences;
	/**
	 * Built at the end of Create; posted with a 2 second delay when the activity is launched and
	 * cancelled by the X button.
	 */
	private Runnable removeViewRunnable = null;
	private Runnable createViewRunnable = null;
	private Handler mHandler = null;
	private MaterialRippleLayout muteRipple, speakerRipple;
	private boolean callEnded;
	/**
	 * Stays 0 unless the not-on-PicUp branch picks a placeholder; passed on as
	 * SELECTED_PLACEHOLDER_POSITION.
	 */
	private int selectedPlaceholderLocation = 0;																			// To store which random coloured placeholder image was chosen	
			
			
	/**
	 * Must run before Create; resets the static status flags so values from a previous call don't
	 * carry over to this one.
	 */
	public OutgoingCallWindowManager(Context con,  User userObj, int skinNumber, String userText)							// Constructor														
	{		
		Log.i(TAG, "Constructor");
		outgoingCallWindowManager = this;
		context = con;
		user = userObj;
		skin = skinNumber;		
		OutgoingCallWindowManager.inputText = userText;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		windowManager = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE); 
		
		// A phone-priority window type places the overlay above ordinary windows; gravity pins it
		// to the top of the screen.
		params = new  WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_PRIORITY_PHONE);
		params.gravity = Gravity.TOP;
		
		globalObject = GlobalObject.getInstance();	// Reference to the GlobalObject singleton
		speakerStatus = false;
		micStatus = false;
		inviteStatus = 0;	
		callEnded = false;	
		hideOutgoingViews = false;
	}
	
	@SuppressLint("NewApi")
	public void Create()
	{
		Log.i(TAG, "Create");
		callView = LayoutInflater.from(context).inflate(R.layout.ongoing_call_screen, null);
		
		// The overlay is attached before its children are looked up; all lookups below go through
		// callView.
		windowManager.addView(callView, params);
		
		MixPanel.Track("Outgoing Call");		
		mHandler = new Handler();
		
		// Store the outgoing image as bitmap
		byte[] sentImageArray = globalObject.GetOutgoingImage();
		// Scaled by ScalingUtilities to a 480 by 480 target with CROP logic; with no stored image
		// sentImage is left as it was.
		if(sentImageArray != null)
			sentImage  = ScalingUtilities.decodeImage(sentImageArray, 480, 480, ScalingUtilities.ScalingLogic.CROP);
		
        // Shorter side of the display
		int screenSize;
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;
		
		// The contact image is made square on this length, e.g. a 1080 by 1920 display gives 1080.
		if(screenWidth < screenHeight)
			screenSize = screenWidth;
		else
			screenSize = screenHeight;
				
		// Initialize views
		btn_x = (ImageView) callView.findViewById(R.id.btn_x);
		callEndedText = (TextView) callView.findViewById(R.id.callEndedText);
		blueToothButton = (ImageView) callView.findViewById(R.id.bluetoothButton);
		addPersonButton = (ImageView) callView.findViewById(R.id.addPersonButton);
		dialPadButton = (ImageView) callView.findViewById(R.id.dialerPadButton);
		speakerRipple = (MaterialRippleLayout) callView.findViewById(R.id.speakerRipple);
		muteRipple = (MaterialRippleLayout) callView.findViewById(R.id.muteRipple);
			
		TextView txContactName = (TextView) callView.findViewById(R.id.txContactName);				
		ImageView imageContact = (ImageView) callView.findViewById(R.id.imageContact);
		muteButton = (ImageView) callView.findViewById(R.id.muteButton);
		speakerButton = (ImageView) callView.findViewById(R.id.speakerButton);
		callTime = (TextView) callView.findViewById(R.id.callTime);
		inviteText = (TextView) callView.findViewById(R.id.inviteText);
		callingText = (TextView) callView.findViewById(R.id.callingText);	
		callingText.setVisibility(View.VISIBLE);
		String isPicUpUser = globalObject.getIsPicUpUser();
		
		// Every status except not-a-cell-phone shows the calling-and-sending text; the
		// not-on-PicUp branch below replaces it again.
		if (!isPicUpUser.equals("user_not_a_cell_phone"))
			callingText.setText(context.getResources().getString(R.string.calling_and_sending));	
		
		userNotRegistered = (TextView) callView.findViewById(R.id.textMsgView);
		topLayout = (RelativeLayout) callView.findViewById(R.id.topLayout);
		bottomLayout = (RelativeLayout) callView.findViewById(R.id.bottomLayout);
		if (!isPicUpUser.equals("user_not_a_cell_phone"))
		{
			// Callees not on PicUp get a different label, a yellow invite banner and a random
			// placeholder photo in place of a received picture.
			if(isPicUpUser.equals("user_not_on_picup"))
			{
				callingText.setText(context.getResources().getString(R.string.cannot_get_the_picture));
				
				// Setting text for user not on picup banner				
				String userNotRegisteredText = context.getString(R.string.invite_after_call_text).replace("_", user.fullName);
				userNotRegistered.setBackgroundColor(context.getResources().getColor(R.color.yellow_banner_background));
				userNotRegistered.setTextColor(context.getResources().getColor(R.color.grey_banner_text));
				userNotRegistered.setText(userNotRegisteredText);
				userNotRegistered.setTypeface(CustomFontsLoader.getTypeface(context, CustomFontsLoader.ROBOTO));
				userNotRegistered.setVisibility(View.VISIBLE);
				topLayout.bringToFront();				
				// Delayed 700 ms so the layout pass has run and getY and getHeight return measured
				// values; the banner then slides over 700 ms from its own y to the top layout's
				// height.
				userNotRegistered.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						ObjectAnimator textMsgAnimator = ObjectAnimator.ofFloat(userNotRegistered, "translationY", userNotRegistered.getY(),topLayout.getHeight());
						textMsgAnimator.setDuration(700);
						textMsgAnimator.start();						
					}			        
			    }, 700);
				
				// Randomly choosing which placeholder image we want to display in the placeholder image		
				Random random = new Random();
				int placeholderIndex;
				// Index in the range 0 to length minus 1, kept so the activity can show the same
				// placeholder colour.
				placeholderIndex = random.nextInt(Utils.coloredPlaceholders.length);
				selectedPlaceholderLocation = placeholderIndex;
				imageContact.setImageResource(Utils.coloredPlaceholders[placeholderIndex]);
				
				// A tap fades the banner out and records the invite choice in inviteStatus and
				// hideOutgoingViews.
				userNotRegistered.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{							
						android.animation.ObjectAnimator animText = android.animation.ObjectAnimator.ofFloat(userNotRegistered, "alpha",  1, 0);	
						animText.start();	
						inviteStatus = 1;
						
						try 
						{							
							hideOutgoingViews = true;												
						}
						catch (Exception ex) 
						{
							ex.printStackTrace();						
							Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());																					
						}											
					}
				});
			}			
		}
					
		txLocation = (TextView) callView.findViewById(R.id.txLocation);
		txLocation.setVisibility(View.GONE);
	
		txContactName.setText(user.fullName);				
		txContactName.setTypeface(CustomFontsLoader.getTypeface(context, CustomFontsLoader.ROBOTO_THIN));	
		
		// Blink the calling text		
		textBlinkingAnim = android.animation.ObjectAnimator.ofFloat(callingText, "alpha", 0.3f, 1);
		// Pulses alpha between 0.3 and 1 every 850 ms in each direction until RemoveView cancels
		// it.
		textBlinkingAnim.setRepeatMode(ValueAnimator.REVERSE);
		textBlinkingAnim.setRepeatCount(ValueAnimator.INFINITE);
		textBlinkingAnim.setDuration(850);
		textBlinkingAnim.start();
		
		textMsgView = (TextView) callView.findViewById(R.id.userText);	
						
		callTime.setTypeface(CustomFontsLoader.getTypeface(context, CustomFontsLoader.ROBOTO));
		
		// Make the contact image square, sized to the shorter side of the display
		RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) imageContact.getLayoutParams();
			
		relativeParams.height = screenSize;
		relativeParams.width = screenSize;				
		imageContact.setLayoutParams(relativeParams);
		
		// Show the sent image		
		RoundedImageView sentPic = (RoundedImageView) callView.findViewById(R.id.sentPic);
		// Shown even when sentImage is null, which leaves the view without a bitmap.
		sentPic.setImageBitmap(sentImage);
		sentPic.setVisibility(View.VISIBLE);
		
		Cursor cursor = null;	
		try
        {            
            final String[] PROJECTION = new String[]
            {
            		ContactsContract.Contacts.DISPLAY_NAME,
            		ContactsContract.Contacts._ID,
                    ContactsContract.PhoneLookup.NUMBER,
            };
            // look up for related images to contact displayed
            Uri lookupUri = Uri.withAppendedPath (ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(user.phoneNumber));  
            // PhoneLookup matches the callee's number against stored contacts; the number is
            // URI-encoded because it goes into the path.
            cursor = context.getContentResolver().query(lookupUri, PROJECTION, null, null, null);
         
            if (cursor.moveToFirst())
            {
            	// Try the display photo of each matching contact until one can be decoded
            	boolean imageFound = false;    
            	// Several contacts can share a number, so each matching row is tried in turn until
            	// one display photo decodes.
            	do
            	{
            		long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            		InputStream input = openDisplayPhoto(contactId);
        			if (input != null)
        			{
        				// decodeStream returns null for data it cannot decode, which makes the
        				// loop go on to the next contact.
        				imageContactBitmap = BitmapFactory.decodeStream(input);
        				input.close();
        				if(imageContactBitmap != null)
        				{
        					imageFound = true;
        					imageContact.setImageBitmap(imageContactBitmap);
        					break; 
        				}
        			}            		   
            	}while (cursor.moveToNext());

            	// The thumbnail fallback is reached only when the lookup returned at least one
            	// row; otherwise the image keeps the placeholder or the layout's default.
            	if(!imageFound)
            	{
        			//If there is no display image for the contact, display the image sent in the user object        			
            		if(user.Thumbnail != null)
            		{
            			imageContactBitmap = user.Thumbnail;     			
            			imageContact.setImageBitmap(imageContactBitmap);         			
            		}
            	}
            }
	    }
	    catch (Exception ex)
	    {
	    	// Any failure during the lookup is logged and setup continues, so the overlay still
	    	// gets its buttons and tone.
	    	Log.e(TAG, ex.getMessage(), ex);
	    	 Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
	    }
	
	    finally 
	    {
	    	if (cursor != null)
	    		cursor.close();
	    }	
			
		// Set close button onClick listener
		btn_x.setOnClickListener(new View.OnClickListener() 
		{
			// Handles the user pressing the close button
			// Remove the Outgoing Call Screen and perform exit logic
			@Override
			public void onClick(View v) 
			{
				// Order matters: aborting is flagged first, both pending view runnables are
				// cancelled, the flag is cleared so the fade runs, then the call is ended, and the
				// flag is set last so later hand-offs only remove the view.
				Log.i(TAG, "onClick");
				globalObject.SetAbortingCall(true);
				mHandler.removeCallbacks(createViewRunnable);
				mHandler.removeCallbacks(removeViewRunnable);
				m_xButtonWasPressed = false;	                // Allow FadeOutXButton to run
				FadeOutXButton();								// X button is pressed
				endCall();
				m_xButtonWasPressed = true;
			}
		});
						
		muteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{					
				// The audio mode is forced to in-call before every toggle, so mute and speaker
				// settings apply to the call.
				audioManager.setMode(AudioManager.MODE_IN_CALL);				
				// Switching on uses a persistent ripple with a short fade as the visible on state;
				// switching off plays a brief non-persistent ripple that clears it.
				if(!micClicked){
					muteRipple.setRippleFadeDuration(75);
					muteRipple.setRipplePersistent(true);
					muteRipple.setRippleDuration(350);
					muteRipple.performRipple();
					audioManager.setMicrophoneMute(true);					
				}
				else
				{
					muteRipple.setRippleFadeDuration(600);
					muteRipple.setRippleDuration(20);
					muteRipple.setRipplePersistent(false);
					muteRipple.performRipple();
					audioManager.setMicrophoneMute(false);
				}
				micStatus = !micStatus;
				micClicked = !micClicked;
			}		
		});
		
		speakerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{		
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				if(!speakerClicked){
					speakerRipple.setRippleFadeDuration(75);
					speakerRipple.setRipplePersistent(true);
					speakerRipple.setRippleDuration(350);
					speakerRipple.performRipple();
					audioManager.setSpeakerphoneOn(true);					
				}
				else
				{
					speakerRipple.setRippleFadeDuration(600);
					speakerRipple.setRippleDuration(20);
					speakerRipple.setRipplePersistent(false);
					speakerRipple.performRipple();
					audioManager.setSpeakerphoneOn(false);					
				}		
				speakerStatus = !speakerStatus;
				speakerClicked = !speakerClicked;
			}		
		});		
	
		// To adjust the layout as should be, when there is no title bar, according to the size of the screen
	    setTopLayoutHeight(context, topLayout, -20);
	    // Heights are derived from the screen size by setTopLayoutHeight, with the top band 20
	    // pixels shorter and the bottom band 20 pixels taller.
	    setTopLayoutHeight(context, bottomLayout, 20);	
	   				
		// Paints the bottom band with a low-transparency gradient and the top band with the skin
		// colour chosen for this call.
		SkinsHandler skinsManager = new SkinsHandler(context.getApplicationContext(), skin,false);		
		skinsManager.setGradientBackground(bottomLayout, SkinsHandler.TRANSPARENCY_LEVEL_LOW,false);		
		skinsManager.paintViewBackground(topLayout,true);
		
		Handler showViewsHandler = new Handler();		
		showViewsHandler.postDelayed(new Runnable()
        {                   
			@Override
            public void run()
            {
            }			        
        }, 700);
		
		if (globalObject != null)
    	{
			removeViewRunnable = new Runnable()
	    	{
	    		@Override
	    		public void run()
	    		{
	    			RemoveView();
	    		}
	    	};

			// The values read above are reset in GlobalObject once the overlay holds its own
			// copies, and the aborting flag is cleared for this call.
			globalObject.SetOutgoingSkinColor(0);
			globalObject.SetOutgoingName(null);
			globalObject.SetOutgoingImage(null);
			globalObject.SetCallIsAnswered(false);
			globalObject.SetPushBackData(null);
	    	globalObject.SetAbortingCall(false);
	    	// Loading preferences, creating the player and the 1.5 second wait all run on a
	    	// background thread.
	    	PlaySoundTask playSoundTask = new PlaySoundTask();
	    	playSoundTask.execute();
	    }
	}
	
	/**
	 * Runs at most once per X press: it disables every control, fades six controls out while the
	 * call-ended text fades in over 500 ms, and hides the calling label.
	 */
	private void FadeOutXButton()
	{		
		if (!m_xButtonWasPressed)
		{
			btn_x.setEnabled(false);
			try 
			{	
				// Each animator runs the same 1 to 0 fade, and the AnimatorSet's duration
				// overrides each animator's own.
				android.animation.ObjectAnimator fadeOutAnimationBtn_x = android.animation.ObjectAnimator.ofFloat(btn_x, "alpha", 1 , 0);
				android.animation.ObjectAnimator fadeOutAnimationDialPadButton = android.animation.ObjectAnimator.ofFloat(dialPadButton, "alpha", 1 , 0);
				android.animation.ObjectAnimator fadeOutAnimationSpeakerButton = android.animation.ObjectAnimator.ofFloat(speakerButton, "alpha", 1 , 0);
				android.animation.ObjectAnimator fadeOutAnimationMuteButton = android.animation.ObjectAnimator.ofFloat(muteButton, "alpha", 1 , 0);
				android.animation.ObjectAnimator fadeOutAnimationBlueToothButton = android.animation.ObjectAnimator.ofFloat(blueToothButton, "alpha", 1 , 0);
				android.animation.ObjectAnimator fadeOutAnimationAddPersonButton = android.animation.ObjectAnimator.ofFloat(addPersonButton, "alpha", 1 , 0);
				android.animation.ObjectAnimator fadeInAnimationCallEndedText = android.animation.ObjectAnimator.ofFloat(callEndedText, "alpha", 0 , 1);
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.setDuration(500);
				animatorSet.playTogether(fadeInAnimationCallEndedText,fadeOutAnimationBtn_x,
						fadeOutAnimationDialPadButton,fadeOutAnimationSpeakerButton,fadeOutAnimationMuteButton,
						fadeOutAnimationBlueToothButton, fadeOutAnimationAddPersonButton);
				animatorSet.start();
				dialPadButton.setEnabled(false);
				speakerButton.setEnabled(false);
				muteButton.setEnabled(false);
				blueToothButton.setEnabled(false);
				addPersonButton.setEnabled(false);
				
				callingText.setVisibility(View.INVISIBLE);				
			}
			catch (Exception ex)
			{
				 Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
			}		
		}
	}
	
	/**
	 * Hands the call screen over to OutgoingActivity, passing skin, name, toggle states, invite
	 * status and placeholder index so the activity can match the overlay.
	 */
	public void StartOutgoingScreenActivity(Context context)
	{
		Log.i(TAG, "StartOutgoingScreenActivity");
		if (m_xButtonWasPressed)
        	RemoveView();
		else
		{            
	        // Launch Activity to display the outgoing call screen
            try
            {
            	Intent intentOutgoing = new Intent();
                intentOutgoing.setClass(context, OutgoingActivity.class);
                
                intentOutgoing.putExtra(OutgoingActivity.INVITE, inviteStatus);                                                               
                // Set parameters and launch Activity
                intentOutgoing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that
                // is not an Activity; no animation keeps the switch from overlay to activity
                // seamless.
                intentOutgoing.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);                
                intentOutgoing.putExtra(OutgoingActivity.SELECTED_SKIN_NAME, skin);
                intentOutgoing.putExtra(OutgoingActivity.SELECTED_NAME, user.fullName);
                // Booleans travel as 1 or 0 ints, e.g. speaker on gives SPEAKER_STATE 1.
                int speaker = (speakerClicked) ? 1 : 0;
                intentOutgoing.putExtra(OutgoingActivity.SPEAKER_STATE, speaker);
                int mute = (micClicked) ? 1 : 0;
                intentOutgoing.putExtra(OutgoingActivity.MIC_STATE, mute);
                intentOutgoing.putExtra(OutgoingActivity.SELECTED_PLACEHOLDER_POSITION, selectedPlaceholderLocation); // Giving the placeholder number.				
                context.startActivity(intentOutgoing);				
                // The overlay stays 2 seconds after the launch, then removeViewRunnable removes
                // it; the X button cancels this removal.
                mHandler.postDelayed(removeViewRunnable, 2000);
            }
            catch (Exception ex)
            {
            	Log.v(TAG, "Exception caught - " + ex.toString());	                
                ex.printStackTrace();
                Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
                // If the launch fails, the overlay is removed at once.
                RemoveView();
            }
		}
	}
	
	/**
	 * Can be called more than once: the first call clears callView, so later calls skip both the
	 * removal and the animation cancel.
	 */
	public static void RemoveView()
	{				
		Log.v(TAG, "REMOVING WINDOW MANAGER");
		if (callView != null)
		{
			if (windowManager != null)
			{
				// When windowManager is null the view reference is still dropped without detaching
				// it from the window.
				windowManager.removeView(callView);
			}
			callView = null;
			// The blinking never ends by itself; left running it would keep animating the removed
			// view.
			if (textBlinkingAnim != null)
				textBlinkingAnim.cancel();
		}		
	}
	public static String getUserText()
    {
    	return inputText;
    }
	
	public boolean GetxButtonState()
	{
		return m_xButtonWasPressed;
	}
	
	/** 
	 * Open an input stream for a contact's display photo.
	 * @param contactId the contact's id
	 * @return InputStream input stream of photo of the contact(if it exists)
	 */
	public InputStream openDisplayPhoto(long contactId) 
	{
	    // The contact's display photo is reached by appending the DISPLAY_PHOTO path to the
	    // contact URI; the caller closes the returned stream.
	    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	    Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);	    
	    InputStream input = null;
	    
	    try
	    {
	        // openAssetFileDescriptor throws FileNotFoundException, an IOException, when the
	        // contact has no display photo; that is logged and null is returned.
	        AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
	        input = fd.createInputStream();	        
    		return input;    		
	    } 
	    catch (IOException ex)
	    {
	    	Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
	    }
	    
	    return null;
	}
	
	// Used on call screen exit
	public void RemoveOutgoingCallScreen(Context context)
	{
		
		// Shows the call-ended state, removes the overlay after 1 second, clears the shared
		// bitmaps, and tells OutgoingActivity to start its end-of-call process before finishing it
		// 4 seconds later.
		Log.i(TAG, "RemoveOutgoingCallScreen");
		Log.v("finish activity tests", "Called RemoveOutgoingCallScreen from OutgoingCallWindowManager");										
		// Skipped when the X button already ran the fade.
		FadeOutXButton();																						// Remove x button and show call ended
		try
		{
	    	// Remove the call screen view after a short delay, so the user sees the call ended message		    	
			Handler mHandler = new Handler();
			// A local Handler is used here, so cancelling callbacks on the field handler from the
			// X button does not cancel this removal.
			mHandler.postDelayed(new Runnable()
			{				
				public void run()
				{	
					RemoveView();
				}					
			}, 1000);
			
			// Bitmaps are static and shared through GetContactBitmap and GetSentBitmap; they are
			// cleared so later callers see null. They are not recycled: the overlay and the
			// outgoing activity still draw them until they close, and the contact image may be
			// the user object's own thumbnail.
			imageContactBitmap = null;
			sentImage = null;
			
			Activity activity = OutgoingActivity.activity;
			if (activity != null)
	    	{
				final Activity outgoingActivity = activity;
				// The running activity must implement OutgoingCallCallbacks; a failed cast is
				// caught below and logged.
				OutgoingCallCallbacks callback = (OutgoingCallCallbacks) activity;
				callback.startEndOfCallProcess(false);
				
				// Finish the outgoing activity after a delay
				Handler handler = new Handler();
				// The activity is finished 4 seconds after the overlay removal is scheduled,
				// leaving time for its end-of-call process.
				handler.postDelayed(new Runnable()
		        {
		            public void run()
		            {		                
		            	outgoingActivity.finish();
		            }
		        }, 4000);		    			       
	        }
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
			Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
		}        
	}
	
	/**
	 * Ends the call from the X button: the callEnded flag keeps PlaySoundTask from starting the
	 * tone later, and the tone is stopped now if it is already playing.
	 */
	private void endCall()
	{
		Log.i(TAG, "endCall");
		try
		{
			callEnded = true;
			Utils.VibrateOnButtonClick(context);
			StopPlayingRingtone();
			Utils.TelephonyEndCall(context);
			// Repeats the telephony end request 500 ms later, whatever the first attempt returned.
			new Handler().postDelayed(new Runnable()
	 		{
	 			@Override
	 			public void run()
	 			{
	 				Utils.TelephonyEndCall(context);	 							 				
	 			}
	 		}, 500);			
			// Also closes the outgoing call through CallHandler, using CallHandler's own context
			// rather than this class's.
			CallHandler.CloseOutgoingCall(CallHandler.mContext);
		}			
		catch (Exception ex)
		{
			Log.e(TAG, "endCall() - aidl failed");				    					
			Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());						
		}
	}	
		
	/**
	 * Returns the contact photo or thumbnail set by Create, or null once RemoveOutgoingCallScreen
	 * has cleared it.
	 */
	public static Bitmap GetContactBitmap()
    {
    	return imageContactBitmap;    	
    }
    
	/**
	 * Returns the decoded outgoing picture until RemoveOutgoingCallScreen clears it.
	 */
	public static Bitmap GetSentBitmap()
    {
    	return sentImage;    	
    }	
	
	/**
	 * True after an odd number of mute taps during the current call.
	 */
	public static boolean getMicStatus()
	{
		return micStatus;
	}
	
	/**
	 * True after an odd number of speaker taps during the current call.
	 */
	public static boolean getSpeakerStatus()
	{
		return speakerStatus;
	}
	
	/**
	 * 1 once the invite banner has been tapped, otherwise 0.
	 */
	public static int getInviteStatus()
	{
		return inviteStatus;
	}
	
	/**
	 * Does nothing once the overlay is gone; otherwise hides four call controls and shows the
	 * inline alert with a fixed title and the given message.
	 */
	public static void ShowAlert(String msg)
	{
		try
		{
			if (callView != null)
			{
				muteButton.setVisibility(View.INVISIBLE);
				speakerButton.setVisibility(View.INVISIBLE);
				btn_x.setVisibility(View.INVISIBLE);
				dialPadButton.setVisibility(View.INVISIBLE);
				
				LinearLayout alert = (LinearLayout) callView.findViewById(R.id.alertDialog);
				alert.setVisibility(View.VISIBLE);
				TextView txAlertTitle = (TextView) callView.findViewById(R.id.alertDialogTitle);
				TextView txAlertMsg = (TextView) callView.findViewById(R.id.alertDialogMsg);
				txAlertTitle.setText(R.string.massage);
				txAlertMsg.setText(msg);
				Button alertOnGoingScreenButton = (Button) callView.findViewById(R.id.alertOnGoingScreenButton);
					alertOnGoingScreenButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{												
						}
					});
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
			Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
		}
	}
    
	/**
	 * Height is half the difference between screen height and width plus add, e.g. 1080 by 1920
	 * gives 420, so the top band is 400 and the bottom band 440.
	 */
	private static void setTopLayoutHeight(Context context, RelativeLayout layout, int add)
	{
		int screenWidth = Utils.getScreenWidth(context);
	    int screenHeight = Utils.getScreenHeight(context);
	    int layoutHeight = (int) ((screenHeight- screenWidth) / 2.0f)+add;
	    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		layoutParams.height = layoutHeight;
		layout.setLayoutParams(layoutParams);		
	}

    /**
     * Synchronized on the class, the same lock PlaySoundTask holds when it decides to start the
     * tone, so stop and start cannot interleave.
     */
    public static synchronized void StopPlayingRingtone()
	{
		try
		{
			Log.i(TAG, "StopPlayingRingtone");
			// Restores music volume only when the tone was playing, since PlaySoundTask changes
			// it only when it starts the tone; calling it again does nothing since the player is
			// then null.
			if (mMediaPlayer != null)
			{
				if (mMediaPlayer.isPlaying())
				{
					mMediaPlayer.stop();
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevMusicVolume, 0);
				}
				// The player is released even when it was never started, and nulling it lets
				// PlaySoundTask see that the tone was stopped.
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
		}
	}
	
	/**
	 * An inner class, so it can read this call's callEnded flag and set mPreferences; it only runs
	 * doInBackground.
	 */
	class PlaySoundTask extends AsyncTask<Object, String, Void>
	{
		// AsyncTask Objects are only allowed to be in main thread 
		// Execute() and onPostExecute() methods must be called in the UI thread.
		@Override
		protected Void doInBackground(Object... paramsArray)
		{
			// Defaults used when preference reading fails before assignment: the built-in tone,
			// with playing enabled.
			int ringtone = R.raw._01_happy;
			boolean playRingtone = true;
			try
			{
				mPreferences = context.getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE);
				playRingtone = mPreferences.getBoolean("outgoingcallringtone", true);
				ringtone = mPreferences.getInt("profile_ringtone", R.raw._01_happy);
				// MediaPlayer.create returns null when the resource cannot be prepared, so
				// setLooping then throws and the catch below falls back to the default tone.
				mMediaPlayer = MediaPlayer.create(context, ringtone);
				mMediaPlayer.setLooping(true);				
			}
			catch(Exception e)
			{
				// If the preferred ringtone cannot be created, fall back to the default raw
				// resource; the user's choice of playing the tone at all was read first.
				mMediaPlayer = MediaPlayer.create(context, R.raw._01_happy);
				mMediaPlayer.setLooping(true);				
		
			}

			try
			{
		        // With playing turned off in preferences, the player is created but never started;
		        // StopPlayingRingtone still releases it.
		        if (mMediaPlayer != null && playRingtone)
		        {
		        	// Wait before starting the tone; if endCall() ran during the wait, the callEnded
		        	// flag keeps the tone from starting.
		        	Thread.sleep(1500);
		        	// Under the lock StopPlayingRingtone takes: a tone stopped during the wait has no player
		        	// left to start, and one started here is stopped with its volume put back.
		        	synchronized (OutgoingCallWindowManager.class)
		        	{
			        	// Rechecked after the wait: endCall may have set callEnded, or
			        	// StopPlayingRingtone may have cleared the player.
			        	if (!callEnded && mMediaPlayer != null)
			        	{
			    			// The voice call stream's volume range differs from the music stream's,
			    			// hence the scaling below.
			    			int voiceCallVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			    			int maxVoiceCallVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			    			int maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			    			// Saved before changing the music stream so StopPlayingRingtone can
			    			// restore it.
			    			prevMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			    			// Maps the call volume's share of its range onto the music range, e.g.
			    			// voice 4 of 5 with music max 15 gives 12.
			    			int newMusicVolume = (int) ((voiceCallVolume / (float) maxVoiceCallVolume) * maxMusicVolume);
			    			// Then lowered by 30 percent and truncated, e.g. 12 becomes 8.
			    			newMusicVolume = (int) (newMusicVolume - (newMusicVolume * .3));
			    		
			    			if (newMusicVolume < 0)
			    				newMusicVolume = 0;
			    			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newMusicVolume, 0);		    			
			    			// Starts the looping tone, which keeps playing until
			    			// StopPlayingRingtone stops it.
			    			mMediaPlayer.start();				
			        	}
		        	}
		        }
			}
			catch (Exception ex)
			{
				Log.e(TAG, "PlaySoundTask: " + ex.toString());
		    	Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());				
			}

			// Returns no result; AsyncTask calls no other override here.
			return null;
		}
	}    
}

/*
 * Handles Google Cloud Messaging intents on the IntentService worker thread, and ends each intent
 * by releasing the wake lock its receiver took. Messages with an mp_message extra become a system
 * notification that opens a URI or the app's launch intent. Other data messages carry JSON in the
 * text extra, parsed into a MessageDTO that either sets a command on the shared GlobalObject or
 * describes an incoming call. For a call, sendNotification records state on a PushData, wakes the
 * screen, may start KeepAliveService, inflates the ringing layout on the main thread through
 * handler, and loads the caller's image, which is shown and then written to disk by
 * SaveIncomingPhoto. Further helpers copy a raw audio resource to external storage and register it
 * as a ringtone, keeping the earlier and new values in shared preferences.
 */
package com.mirenix.picupdialer.app.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.GlobalObject;
import com.mirenix.picupdialer.app.OutgoingActivity;
import com.mirenix.picupdialer.app.interfaces.ImageHandler;
import com.mirenix.picupdialer.app.network.ImageHandlerImpl;
import com.mirenix.picupdialer.app.network.MessageDTO;
import com.mirenix.picupdialer.app.receiver.GcmReceiver;
import com.mirenix.picupdialer.app.util.BitmapHandler;
import com.mirenix.picupdialer.app.util.DeviceInfo;
import com.mirenix.picupdialer.app.util.ScalingUtilities;
import com.mirenix.picupdialer.app.util.SwapRingtone;
import com.mirenix.picupdialer.utils.MixPanel;
import com.mirenix.picupdialer.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GcmIntentService extends IntentService {
    public static final String TAG = "GcmIntentService";

    /**
     * Static so that the static copy helpers and the anonymous callbacks can log and reach
     * resources; it is assigned in the constructor, so it refers to the most recently created
     * service instance.
     */
    private static Context context;

    /**
     * Recreated on each onHandleIntent call and bound to the main looper; runOnUiThread depends on
     * it, so it must be set before sendNotification runs.
     */
    Handler handler; 
    /**
     * Written by the inflate runnable on the main thread and read by the image callback's
     * runnable; if that runnable runs while this is still null, the view update and the disk save
     * are both skipped.
     */
    View preCallView = null; 

    public GcmIntentService() {
        super("GcmIntentService");
        context = this;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	Log.i(TAG, "onHandleIntent... ");
    	
    	// Built before any branch so every path that reaches sendNotification has a main-thread
    	// handler ready.
    	handler  = new Handler(Looper.getMainLooper());
    	
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	Log.i(TAG, "Working... ");
            	Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
            	
            	// This kind of message carries text, an optional drawable name in mp_icnm and an
            	// optional click URI in mp_cta, and bypasses the call handling entirely.
            	if (intent.getExtras().containsKey("mp_message")) {
            		String message = intent.getExtras().getString("mp_message");
            		String iconName = intent.getExtras().getString("mp_icnm");
            		String uriString = intent.getExtras().getString("mp_cta");
            		PackageManager pm = getApplicationContext().getPackageManager();
            	    ApplicationInfo ai;
            	    try {
            	        ai = pm.getApplicationInfo( getPackageName(), 0);
            	    } catch (final PackageManager.NameNotFoundException e) {
            	        ai = null;
            	    }
            	    // Falls back to the label Unknown when the package lookup fails; the
            	    // notification title is always set from this value.
            	    final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
            		
            		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            		mBuilder.setContentText(message);
            		
            		int id = 0;
            		try{
            			// getIdentifier returns 0 when no drawable has that name; an exception
            			// here also leaves id at 0.
            			id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()); 
            		}catch(Exception e){
            			
            		}
            		
            		// Zero is never a valid resource id, so the stock status icon is used instead.
            		if(id == 0) id = R.drawable.ic_stat_gcm;
            		
            		mBuilder.setSmallIcon(id);
            		mBuilder.setContentTitle(applicationName);
            		
            		 Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            		 mBuilder.setSound(soundUri);
            		
            		Intent action_intent = buildNotificationIntent(context, uriString);
            		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new
            		// intent's extras instead of keeping the old ones.
            		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, action_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            		mBuilder.setContentIntent(contentIntent);
            		
            		// A fixed id means each new message of this kind replaces the one already
            		// shown instead of stacking.
            		int mNotificationId = 1;
            		NotificationManager mNotifyMgr = 
            		        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            		
            		// mNotificationId allows you to update the notification later on.
            		Notification notification = mBuilder.build();
            		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
            		notification.flags |= Notification.FLAG_AUTO_CANCEL;
            		mNotifyMgr.notify(mNotificationId, notification);
            	}
            	else {
            		// A missing text key becomes the string null, which Gson parses to a null dto;
            		// the null checks on dto in sendNotification cover that case.
            		sendNotification("" + extras.get("text"));
            	}
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmReceiver.completeWakefulIntent(intent);
    }
    
	/**
	 * uri is null only when no mp_cta was sent; Uri.parse does not validate, so any non-null
	 * string yields a VIEW intent.
	 */
	private Intent buildNotificationIntent(Context context, String uriString) {
	    Uri uri = null;
	    if (uriString != null) {
	        uri = Uri.parse(uriString);
	    }
	    Intent ret;
	    if (uri == null) {
	        ret = getDefaultIntent(context);
	    } else {
	        ret = new Intent(Intent.ACTION_VIEW, uri);
	    }
	    
	    return ret;
	    
	}
	  /**
	   * getLaunchIntentForPackage returns null when the package has no launcher activity.
	   */
	  Intent getDefaultIntent(Context context) {
	    PackageManager manager = context.getPackageManager();
	    return manager.getLaunchIntentForPackage(context.getPackageName());
	  }

    /**
     * Only queues the runnable; it runs later on the main thread, after this method has returned.
     */
    private void runOnUiThread(Runnable runnable) {
		handler.post(runnable);		
	}

	// Parse the pushed message and prepare the incoming call data.
	private void sendNotification(String msg) {
		// Every step below sits inside one try block, so any exception, such as a JSON syntax
		// error or an empty running-task list, is logged and the remaining steps are skipped.
		Log.i(TAG,"sendNotification");
	    try{
	    	// The pattern has no zone or fractional seconds, so date fields must arrive in exactly
	    	// that shape to parse.
	    	Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .create();
	    	
	    	final MessageDTO dto = gson.fromJson(msg, MessageDTO.class);
	    	
	    	final GlobalObject globalObject = GlobalObject.getInstance();
	    	// PushData is an inner class of GlobalObject, so it is created through the singleton
	    	// instance.
	    	final GlobalObject.PushData push = globalObject.new PushData();
	    	
	    	// Field_7 acts as a command; the two values handled here end processing before any
	    	// call setup, while any other value, or none, falls through to the incoming-call path.
	    	if (dto != null && dto.getField_7() != null) {
	    		// Check if this is a demand to answer the call immediately
	    		if (dto.getField_7().equals("CallAnswered")) {
		    		globalObject.SetCallIsAnswered(true);
		    		return;
	    		}
	    		else if (dto.getField_7().equals("PushBack")) {
	    			// A separate PushData holds the returned call's data; the image loads
	    			// asynchronously, so SetPushBackData receives it before its message and
	    			// picture are filled in.
	    			GlobalObject.PushData pushBack = globalObject.new PushData();
	    			LoadPushBackContactImage(dto, globalObject, pushBack);
	    			globalObject.SetPushBackData(pushBack);
	    			return;
	    		}
	    	}
	    	
	    	MixPanel.Track("Push arrived");	// mixpanel
	    	
	    	// Read only for the log line below.
	    	int pushCount =  globalObject.GetPushCount();
	    	
	    	Log.d(TAG, "pushCount: " + pushCount);
	    	
	    	SharedPreferences prefs = getSharedPreferences("PicUpPreferences", MODE_PRIVATE);
	    	
	    	// Set a call back push to the last phone number
	    	String currentPhoneNumber = prefs.getString("phone_number", "");
	    	if (dto != null)
	    		SetPushBack(dto.getPhoneNumber(), currentPhoneNumber);
	    	
	    	// The view stays null until the main thread inflates the ringing layout.
	    	push.SetPreCallView(null);
    	
	    	push.SetMessage(dto);
	    	
	    	// Get current values of Music and Ring Volume streams for later restoration
	    	AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    	push.SetMusicVolume (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	    	push.SetRingVolume (audioManager.getStreamVolume(AudioManager.STREAM_RING));
	    	
	    	// Get current Activity for later resume
	    	ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    	List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
	    	Log.d(TAG, "CURRENT Activity ::"+ taskInfo.get(0).topActivity.getClassName());
	    	push.SetCurrentActivity(taskInfo.get(0).topActivity);
	    	// The push is added while its view is still null; the view and picture are set on this
	    	// push object afterwards.
	    	globalObject.AddPush(push);
	    	
	    	// Check for app on Screen
	    	PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    	if (!powerManager.isScreenOn()) {
	    		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire and ON_AFTER_RELEASE keeps
	    		// it lit for a while after the immediate release, so the lock is held only for an
	    		// instant.
	    		PowerManager.WakeLock screenLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
	    	    		 | PowerManager.ACQUIRE_CAUSES_WAKEUP
	    	    		 | PowerManager.ON_AFTER_RELEASE, "TAG");
	    		
	    		if (screenLock != null && !screenLock.isHeld()) {
	    			screenLock.acquire();
	    			screenLock.release();
	    			
	    			// keep wake lock for later release
	    			globalObject.SetScreenLock(screenLock);
	    		}
	    	}
	    	
	    	// Id 0 skips starting KeepAliveService; any other id starts it with the PICKUP action.
	    	if (dto != null && dto.getId() != 0L) {
	        	
		        Intent pick_up_service_intent = new Intent(KeepAliveService.PICKUP, null, context, KeepAliveService.class);
		        context.startService(pick_up_service_intent);
	    	}
	    	
		    final ImageLoader imageLoader = ImageLoader.getInstance(); 
			// Init must happen before loadImage; it runs on every message with the default
			// configuration.
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
			
			if (dto != null) {
				// The extra thread only posts to the main handler, since the layout must be
				// inflated on the main thread; it is started before the image load, but nothing
				// else orders it against the image callback's runnable.
				new Thread() {
					
					@Override
					public void run() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								preCallView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.in_call_activity, null);
								push.SetPreCallView(preCallView);
								Log.i(TAG, "onLoadingComplete: " + preCallView);
							}
						});
					}
				}.start();
					
				// onLoadingComplete is the only place the picture is stored; a failed load leaves
				// the dto without picture bytes and the view without an image.
				imageLoader.loadImage (dto.getImageURL (), new SimpleImageLoadingListener() {
				    @Override
				    public void onLoadingComplete(String imageUri, View view, final Bitmap image) {
				        super.onLoadingComplete(imageUri, view, image);
				        
				        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                    // Re-encodes the loaded bitmap as JPEG at full quality so the dto carries
	                    // bytes, which the runnable below decodes again.
	                    image.compress(Bitmap.CompressFormat.JPEG, 100 /*ignored for PNG*/, bos);
	                    
			    		dto.setPicture(bos.toByteArray());
			    		push.SetMessage(dto);
			    		
				    	new Thread() {
							
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Both the image update and the disk save depend on the
										// inflated view.
										if (preCallView != null) {
											ImageView imageContact = (ImageView)preCallView.findViewById(R.id.imageContact);
											byte[] received_image = dto.getPicture();
											if (received_image != null) {
												// The image is decoded cropped to 480 x 480 for the
												// contact view. This same bitmap, still shown, is
												// then saved to disk.
												Bitmap bitmap = ScalingUtilities.decodeImage(received_image, 480, 480, ScalingUtilities.ScalingLogic.CROP);
												
												imageContact.setImageBitmap(bitmap);
												Log.i(TAG, "Image updated from " + TAG);
											
												// An AsyncTask must be created and executed on the
												// main thread, which is why this happens inside the
												// posted runnable; the file write itself runs in the
												// background.
												SaveIncomingPhoto saveIncomingPhoto = new SaveIncomingPhoto(dto ,  bitmap);
												saveIncomingPhoto.execute();
											}
										}
									}
								});
							}
						}.start();
						
				    }
				});
			} else {
				Log.i(TAG, "Fail: [ imageLoader: " + imageLoader + " ]");
			}
	    }
	    catch(Exception ex){
	    	// getStackTrace()[0] is the innermost frame, so LogTheError records the line where the
	    	// exception was thrown.
	    	Log.e (TAG, ex.getMessage(), ex);
            Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
	    }
	}
	
	/**
	 * When the image arrives, pushBack's message is set and OutgoingActivity is asked on the main
	 * thread to refresh its contact image and text; a failed load changes nothing.
	 */
	private void LoadPushBackContactImage(final MessageDTO dto, GlobalObject globalObject, final GlobalObject.PushData pushBack) {
		final ImageLoader imageLoader = ImageLoader.getInstance(); 
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
			
		if (dto != null) {
			imageLoader.loadImage (dto.getImageURL(), new SimpleImageLoadingListener() {
			    @Override
			    public void onLoadingComplete(String imageUri, View view, final Bitmap image) {
			        super.onLoadingComplete(imageUri, view, image);
			        
			        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    image.compress(Bitmap.CompressFormat.JPEG, 100 /*ignored for PNG*/, bos);
                    
		    		dto.setPicture(bos.toByteArray());
		    		pushBack.SetMessage(dto);
		    		
		    		// update views with push image and message
			    	new Thread() {

						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Log.v (TAG, "Updating from service");
								
									// Both are static calls, made only after pushBack holds the
									// new picture bytes.
									OutgoingActivity.UpdateImageContact ();
									OutgoingActivity.UpdateTextContact ();
								}
							});
						}
					}.start();
			    }
			});
		}
	}


	/**
	 * @param toPhoneNumber	Phone number to call when calling back
	 * @param fromPhoneNumber	Phone number to show in Caller ID of outgoing call
	 */
	private void SetPushBack(String toPhoneNumber,  String fromPhoneNumber) {
		// Retrofit calls exactly one of these when the request finishes; a failure also shows a
		// short toast.
		Callback send = new Callback() {

			@Override
			public void success(Object result, Response response) {
				Log.i(TAG, "success to send PushBack command");	
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				Log.e(TAG, "Failed to send PushBack command : "+retrofitError.toString());
				Toast.makeText(context, "Failed to update server [#22]", Toast.LENGTH_SHORT).show();
			}
		};
		
		ImageHandler service = ImageHandlerImpl.getInstance();
		// Prefixes a 0 to the caller's number, so 5551234 is sent as 05551234, and tags the
		// request as PushBack.
		service.sendPush("0" + toPhoneNumber, fromPhoneNumber, "PushBack" , send);
	}
	
	/**
	 * Copies the raw ringtone resource to external storage, then applies it for toPhoneNumber
	 * through SwapRingtone in a form chosen by device maker, and keeps that SwapRingtone on the
	 * global object.
	 */
	private void SetRingtonAsRingSound(int ringtoneID, String toPhoneNumber, GlobalObject globalObject){
		Log.i(TAG, "SetRingtonAsRingSound, id: " + ringtoneID);
		SwapRingtone swapRingtone = null;
		
		try {
			swapRingtone = new SwapRingtone(context, toPhoneNumber);
			
			String toPath = Environment.getExternalStorageDirectory() + "/PicUpRingtones";
			File ringtoneDir = new File(toPath);
			// Created on first use; an existing directory is reused.
			if(!ringtoneDir.exists()) ringtoneDir.mkdir();
			
			CopyFileFromResource(context, ringtoneID, toPath);
			// Matches the name CopyFileFromResource wrote: the resource entry name plus .mp3, so
			// entry ring_a gives ring_a.mp3.
			String ringtoneFileName = context.getResources().getResourceEntryName(ringtoneID) + ".mp3";
			
			File ringtoneFile = new File(toPath, ringtoneFileName);
			String currentRingtonePath = ringtoneFile.getAbsolutePath();
			Log.i(TAG, "SetRingtonAsRingSound, name: " + ringtoneFileName);

			final String[] ringtones_details = {"PicUp Ringtone"};
			Uri firstUri = MediaStore.Audio.Media.getContentUriForPath(currentRingtonePath);
			// Removes earlier media rows carrying the app's ringtone title, so repeated runs do
			// not leave several entries with that title.
			getContentResolver().delete(firstUri, MediaStore.MediaColumns.TITLE + "=?", ringtones_details);
			
			DeviceInfo deviceInfo = new DeviceInfo(context);
			// Makers matching lge get the content URI of a fresh media-store row; other known
			// makers get the plain file path; unknown makers get the path both for the number and
			// as the default.
			if(deviceInfo.isMaker("lge")){
				Uri uri = saveAsRingtone(ringtoneFile);
				swapRingtone.swap(uri.toString());
			}else if(!deviceInfo.isUnknownMaker()){
				swapRingtone.swap(currentRingtonePath);
			}else if(deviceInfo.isUnknownMaker()){
				swapRingtone.swap(currentRingtonePath);
				swapRingtone.swapDefault(currentRingtonePath);
			}
			
			SharedPreferences preferences = getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			
			// The string null is the unset marker, so the original default is stored only on the
			// first run and kept afterwards, while NewRingtone is overwritten each time.
			String defaultRingtone = preferences.getString("DefaultRingtone", "null");
			if(defaultRingtone.equals("null")) editor.putString("DefaultRingtone", swapRingtone.getDefaultRingtone());
			
			editor.putString("NewRingtone", swapRingtone.getNewRingtone());
			
			// apply writes to disk asynchronously, but the new values are visible in memory at
			// once.
			editor.apply();
		
			globalObject.SetSwapRingtoneRef(swapRingtone);
			
			
		} catch (Exception ex) {
			Log.e (TAG, ex.getMessage(), ex);
	        Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
		}
	}
	
	/**
	 * Deleting any row with the same file path before inserting keeps a single media-store entry
	 * per file; insert may return null if the provider rejects the row.
	 */
	private Uri saveAsRingtone(File ringtoneFile){
		String absolutePath = ringtoneFile.getAbsolutePath();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, "PicUp Ringtone");
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.AudioColumns.ARTIST, "cssounds ");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(absolutePath), MediaStore.MediaColumns.DATA + "=?", new String[] { absolutePath });
		
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(absolutePath), values);
		return uri;
		
	}
	
	/**
	 * Registers the copied file in the media store and makes it the system default ringtone,
	 * saving the prior default's URI and the new URI and path in preferences.
	 */
	private void SetRingtonAsRingSound1(int ringtoneID, GlobalObject globalObject){
		Log.i(TAG, "SetRingtonAsRingSound, id: " + ringtoneID);
		
		String currentRingtonePath = "";
		try {
			SharedPreferences prefs = getSharedPreferences("PicUpPreferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			String toPath = Environment.getExternalStorageDirectory() + "/PicUpRingtones";
			
			File ringtoneDir = new File(toPath);
			if(!ringtoneDir.exists()) ringtoneDir.mkdir();
			
			
			Uri defaulRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
			Ringtone defaultRingtone = RingtoneManager.getRingtone(this, defaulRingtoneUri);
			String ringtoneTitle = defaultRingtone.getTitle(context);
			
			String defaultRingtoneUriKey = "defaultRingtoneUri";
			String currentDefaultRingtoneUri = prefs.getString(defaultRingtoneUriKey, "");
			
			// The prior default is saved only when its title differs from the app's ringtone
			// title, so repeated runs never overwrite the user's original with the app's own
			// ringtone.
			if(!ringtoneTitle.equals("PicUp Ringtone"))editor.putString(defaultRingtoneUriKey, defaulRingtoneUri.toString());
			
			CopyFileFromResource(context, ringtoneID, toPath);
			
			String ringtoneFileName = context.getResources().getResourceEntryName(ringtoneID) + ".mp3";
			File ringtoneFile = new File(toPath, ringtoneFileName );
			
			currentRingtonePath = ringtoneFile.getAbsolutePath();
			Uri firstUri = MediaStore.Audio.Media.getContentUriForPath(currentRingtonePath);
				
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, currentRingtonePath);
			values.put(MediaStore.MediaColumns.TITLE, "PicUp Ringtone");
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			values.put(MediaStore.Audio.AudioColumns.ARTIST, "PicUp");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
					
			Uri currentRingtoneUri = context.getContentResolver().insert(firstUri, values);
			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, currentRingtoneUri);
			
				
			editor.putString("currentRingtoneUri", currentRingtoneUri.toString());
			editor.putString("currentRingtonePath", currentRingtonePath);
		
			// commit writes synchronously, so the stored URI and path are on disk when this
			// returns.
			editor.commit();
				
		} catch (Exception ex) {
			Log.e (TAG, ex.getMessage(), ex);
	        Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
		}
	}
	
	/**
	 * Writes the raw resource to toPath as its entry name plus .mp3 and returns true only when
	 * opening, copying and closing raise no exception.
	 */
	private static boolean CopyFileFromResource(Context context, int resourceID, String toPath){
		boolean success = false;
		String outFilePath = toPath + "/" + context.getResources().getResourceEntryName(resourceID) + ".mp3";
	
		try {
			InputStream in = context.getResources().openRawResource(resourceID);
			new File(toPath).createNewFile();
			OutputStream out = new FileOutputStream(outFilePath);
	
			// Streams are closed only after a full copy; flush pushes any buffered bytes to the
			// file first.
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
			
			success = true;
		} 
		catch (Exception e) {
			e.printStackTrace();
			
			Utils.LogTheError(context, TAG, e.toString(), e.getStackTrace()[0].getLineNumber ());
		}
		
		return success;
	}
	
	/**
	 * Copies in 1024-byte chunks and writes only the bytes each read returned, so a 2500-byte
	 * resource is written as 1024, 1024 and 452 bytes.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		
	    int read;
	    try{  
		    // read returns -1 only at end of stream; a read of fewer bytes just means a shorter
		    // chunk.
		    while ((read = in.read(buffer)) != -1) {
		    	out.write(buffer, 0, read);
		    }
	    }
	    catch(Exception ex){
	    	ex.printStackTrace();
            Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
	    }
	}
	
	/**
	 * Returns an array of every ringtone URI indexed by cursor position, or null when there are
	 * none; after an exception it returns whatever array was built so far, and the cursor is
	 * closed in every case.
	 */
	private Uri[] GetAllRingtones(){
		Cursor cursor = null;
		Uri[] ringtones = null;
		try{
			RingtoneManager ringtoneMgr = new RingtoneManager(context);
		
			ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);
		
			cursor = ringtoneMgr.getCursor();
		
			int ringtoneCount = cursor.getCount();
			// With rows present the count test fails first, so moveToFirst is never called and the
			// cursor stays before the first row; with no rows, moveToFirst returns false and null
			// is returned.
			if (ringtoneCount == 0 && !cursor.moveToFirst()) {
			    return null;
			}
		
			ringtones = new Uri[ringtoneCount];
		
			// Starting before row 0, moveToNext reaches row 0 first; with 3 rows it fills indices
			// 0, 1 and 2, then moveToNext returns false and the loop ends.
			while(!cursor.isAfterLast() && cursor.moveToNext())
			{
				
			    int currentPosition = cursor.getPosition();
			    ringtones[currentPosition] = ringtoneMgr.getRingtoneUri(currentPosition);
			}
		}
		catch(Exception ex){
			Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return ringtones;
	}
	
	/**
	 * Writes the decoded contact picture and its accompanying text off the main thread; it holds
	 * the dto and the bitmap that is still shown on screen.
	 */
	private class SaveIncomingPhoto extends AsyncTask<Void, Object, Void>{

		private MessageDTO dto;
		private Bitmap image;
		
		public SaveIncomingPhoto(MessageDTO dto, Bitmap image) {
			this.dto = dto;
			this.image = image;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			BitmapHandler bitmapHandler = new BitmapHandler(context.getApplicationContext());
			String path =  null;
			String incomingText = null;
			SharedPreferences userTextLog = null;
			
			if(image != null){
				try{
					// Target folder under the shared Pictures directory; mkdir creates only its
					// last level.
					File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PicUp");		
					File folder = new File(mediaStorageDir.getPath() + "/.logPictures/");
				
					if (!folder.exists()) folder.mkdir();
					
					path = Utils.getOutputMediaFileUri(dto.getPhoneNumber(), context);
					int fileNameIndex = path.indexOf ("IMG");
					// Moves the file into the hidden subfolder: a path ending in
					// Pictures/X/IMG_1.jpg becomes Pictures/X/.logPictures/IMG_1.jpg, the slash
					// before IMG being dropped by fileNameIndex - 1; a path without IMG throws
					// here and is caught below.
					path = path.substring(0, fileNameIndex - 1) + "/.logPictures/" + path.substring(fileNameIndex);

					incomingText = dto.getField_9();
					// Missing text is stored as empty, so every saved picture path gets an entry.
					if (incomingText == null) incomingText="";
					userTextLog = context.getSharedPreferences("UserTextLog", Context.MODE_PRIVATE);
					
					// The log is keyed by the picture's path, so the text for a picture can be
					// looked up from its file path; it is written before the bitmap itself.
					userTextLog.edit().putString(path, incomingText).apply();
					
					// The bitmap is not recycled after writing: the ringing screen still shows it.
					bitmapHandler.saveBitmap(image, path);
				} catch (Exception ex){
					Log.i(TAG, "doInBackground failed: " + ex.toString());
		            Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
		        }
			}
			return null;
		}
	}
		
}

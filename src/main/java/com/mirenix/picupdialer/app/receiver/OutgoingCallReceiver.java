/*
 * Drives an overlay window during outgoing calls and sends a picture notification to the callee. A
 * custom broadcast creates the OutgoingCallWindowManager and stores it in a static field.
 * Phone-state broadcasts record the state and, on idle, end the call and tear the window down
 * through Finish. A new-outgoing-call broadcast either hands off to the existing window or, like
 * any other action, sends an image through ImageHandlerImpl. Finish ends the call first and
 * removes the window one second later; only then is the static field cleared, which allows the
 * next custom broadcast to create a new window.
 */
package com.mirenix.picupdialer.app.receiver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mirenix.picupdialer.app.GlobalObject;
import com.mirenix.picupdialer.app.MainActivity;
import com.mirenix.picupdialer.app.OutgoingCallWindowManager;
import com.mirenix.picupdialer.app.interfaces.ImageHandler;
import com.mirenix.picupdialer.app.model.SharedInstance;
import com.mirenix.picupdialer.app.model.User;
import com.mirenix.picupdialer.app.network.ImageHandlerImpl;
import com.mirenix.picupdialer.utils.Utils;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OutgoingCallReceiver extends BroadcastReceiver
{
	static final String TAG = "OutgoingCallReceiver";
	/**
	 * The field is static so the window survives between broadcasts, which may each reach a new
	 * receiver instance. Null means no window is open.
	 */
	static OutgoingCallWindowManager outgoingCallWindowManager = null;
	
	public static String getState()
	{
		return mState;
	}
	
	/**
	 * Holds the last EXTRA_STATE string seen; it stays null until the first phone-state broadcast.
	 */
	private static String mState;
	
	@SuppressLint("NewApi") @Override
	public void onReceive(final Context context, Intent intent) 
	{
		try
		{
			String action = intent.getAction();
			switch(action)
			{
			case "com.picupdialer.app.android.action.broadcast":
				// A missing extra counts as mode 0, which opens a window. Any other mode calls
				// Finish, which ends the call and removes the window.
				if(intent.getIntExtra( "OutgoingCallInterceptorMode",0)==0)
				{
					// Creation is skipped while a window exists. It is also skipped when
					// GlobalObject has no outgoing name or the intent carries no number.
					if (outgoingCallWindowManager == null) {
						GlobalObject globalObject = GlobalObject.getInstance();
						if (null != globalObject) {
							String name = globalObject.GetOutgoingName();
							if (null != name) 
							{
				            		String outNum = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				            		Log.i(TAG,"onReceive: "+outNum);
				            	
				            		if(outNum != null)
				            		{
				            			int skin = globalObject.GetOutgoingSkinColor();
				            			
				            			User user = new User(outNum,name);
										outgoingCallWindowManager = new OutgoingCallWindowManager(context.getApplicationContext(),
												user,skin, globalObject.GetOutgoingInputText());
										outgoingCallWindowManager.Create();
				            		}
							}
							}
								
						}
					}
				else
				{
					Finish(context);
				}
					break;
			case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
					Bundle extras = intent.getExtras();
				    Log.i(TAG,"onReceive: " + action);
				    if(extras != null)
				    {
				    	String state = extras.getString(TelephonyManager.EXTRA_STATE);
				    	Log.i(TAG, "state: "+state);
				    	// The state is stored before the checks, so getState reflects ringing and
				    	// off-hook as well as idle.
				    	OutgoingCallReceiver.mState = state;
				    	if((state.equals(TelephonyManager.EXTRA_STATE_RINGING)) || 
				    	   (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) )
				    	{
				    		// nothing to do while ringing or off-hook
				    	}
				    	else if(state.equals(TelephonyManager.EXTRA_STATE_IDLE))
				    	{
				    		Log.i(TAG, "Got idle state - finishing");
				    		
				    		// Idle marks the end of a call, so MainActivity, if one exists, is
				    		// told that contacts may have changed.
				    		MainActivity mainActiviy = MainActivity.getMainActivity();
				    		if(mainActiviy != null)
				    			mainActiviy.informContactsMayChanged();
				    		
				    		GlobalObject globalObject = GlobalObject.getInstance();
							if (null != globalObject) {
								// the call is over: reset the answered flag and pending push data
								globalObject.SetCallIsAnswered(false);
								globalObject.SetPushBackData(null);
								Finish(context);
								}
				    	}
				    }else
				    	Log.v(TAG, "EXTRA is null!");
				    break;
			case Intent.ACTION_NEW_OUTGOING_CALL:
				if (outgoingCallWindowManager != null)
				{
					processNewOutgoingCallState(context, intent);
					break;
				}
				// no outgoing window: send the image like any other action
			default:
				// The start time feeds the elapsed milliseconds logged on success.
				final long time = System.currentTimeMillis();
				final String outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				
				ImageHandler imageHandler = ImageHandlerImpl.getInstance();
			      Callback callback = new Callback() 
			      {
			    	@Override
				    public void success(Object o, Response response) 
					{
			    		long elapsed = System.currentTimeMillis() - time;
					    Log.i(TAG,"notification sent to:" + outgoingNumber + "[ "+ elapsed + " ]");
					    try
						 {
					          // After a successful send the local app_pic.jpg is deleted, so a
					          // later broadcast sends a null image id until the file exists again.
					          File f=new File(Environment.getExternalStorageDirectory(),  "app_pic.jpg");
					          if(f.exists())
					          {
					        	  f.delete();
					          }
				          } catch (Exception e)
				          {
				            e.printStackTrace();
				          }
					}
					    @Override
					    public void failure(RetrofitError retrofitError)
				        {
				            Log.e(TAG,"notification error to:" + retrofitError.toString());
				        }
			      };		      
			      
			      String imageId = null;
			      try
			      {
			          File f=new File(Environment.getExternalStorageDirectory(),  "app_pic.jpg");
			          // The stored image id is used only when the file exists; otherwise sendImage
			          // gets null.
			          if(f.exists())
			        	  imageId = SharedInstance.getInstance().getImageId();
			      } catch (Exception e)
			      {
			        e.printStackTrace();
			      }
				
			  	  // Keeps the last nine characters, so "0123456789" becomes "123456789". Numbers
			  	  // of nine or fewer characters pass through whole because of Math.max.
			  	  String callToUserPhoneNumber = outgoingNumber.substring(Math.max(0, outgoingNumber.length() - 9));
			      Log.i(TAG,"sending image: "+ imageId + " to " + callToUserPhoneNumber);
			      String fromUserPhoneNumber = getPhoneNumber(context);
			      imageHandler.sendImage(imageId,callToUserPhoneNumber,fromUserPhoneNumber,callback);			      
				break;			
			}

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			Log.e(TAG,"Exception object: "+ex);
			Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
		}
	}
	
	/**
	 * Returns the saved phone_number from the private PicUpPreferences file, or an empty string if
	 * none was stored.
	 */
	private String getPhoneNumber(Context context) 
	{
		SharedPreferences prefs = context.getSharedPreferences("PicUpPreferences", Activity.MODE_PRIVATE);
		return prefs.getString("phone_number", "");
	}
	
	/**
	 * Does nothing when no window exists. The delayed Runnable rechecks both the field and the
	 * button state, because Finish or another broadcast may have cleared the window during the two
	 * seconds.
	 */
	private void processNewOutgoingCallState(final Context context, Intent intent) 
	{
		if (outgoingCallWindowManager != null) 
		{
			// a window might be at the progress of being closed...
			if(outgoingCallWindowManager.GetxButtonState())
			{
				// it does not matter if it was closed successfully or not...
				// just finish
				Finish(context);
				return;
			}
			// we might have a phase when a window is "watting" to be closed...
			// so let give it 2 seconds to see if it was closed successfully...
			new Handler().postDelayed(
				new Runnable() 
				{
					public void run() 
					{
						if((outgoingCallWindowManager != null) && 
								(!outgoingCallWindowManager.GetxButtonState()))
								outgoingCallWindowManager.StartOutgoingScreenActivity(context);
						else		
								Finish(context);
					}
				}, 2000);
		}
	}

	/**
	 * Ends the call through endCall at once and removes the window a second later; with no window
	 * it does nothing. A second Finish within that second ends the call again and schedules
	 * another removal, which finds the field already null.
	 */
	private void Finish(Context context)
	{
		Log.v("finish activity tests","Called Finish from OutgoingCallReceiver");
		if(outgoingCallWindowManager != null)
		{
			endCall(context);
			new Handler().postDelayed(
				new Runnable() 
				{
					public void run() 
					{
						RemoveoutgoingCallWindowManager(context);
					}
				}, 1000);
		}
	}

	private void RemoveoutgoingCallWindowManager(Context context)
	{
		Log.v("finish activity tests","Called RemoveoutgoingCallWindowManager from OutgoingCallReceiver");
		if(outgoingCallWindowManager != null)
		{
			outgoingCallWindowManager.RemoveOutgoingCallScreen(context);
			outgoingCallWindowManager = null;
		}
	}
	
	private void endCall(Context context) 
	{
		// TODO: insert a flag to GlobalObject which will make sure we are his
		// the same call...
	    Log.i(TAG, "endCall");
	    Utils.TelephonyEndCall(context);
	}
}

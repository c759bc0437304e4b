/*
 * Reacts to connectivity broadcasts by waiting ten seconds and then passing the application
 * context to NetworkReceiver.setAlarm, whether the network came up or went down. The static
 * firstTime flag allows only one delayed call to be pending at a time. The first broadcast clears
 * the flag and starts a CountDownTimer. Later broadcasts are ignored until onFinish, or the catch
 * block, sets the flag back to true.
 */
package com.mirenix.picupdialer.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.util.Log;

import com.mirenix.picupdialer.utils.Utils;

public class NetworkChangesReceiver extends BroadcastReceiver
{
    static final String TAG = "NetworkChangesReceiver";
    private static boolean firstTime = true; // cleared while a delayed alarm update is pending
    private NetworkReceiver alarm;
    /**
     * Holds the context between the broadcast and the timer's onFinish. The application context is
     * kept instead of the receiver's context because it outlives this onReceive call.
     */
    private Context applicationContext = null;
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // A null result goes to the disconnected branch, the same as a network that exists but
            // is not connected.
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if(activeNetwork != null && activeNetwork.isConnected())
            {
                // we have network
                if(firstTime)
                {
                    firstTime = false;
                    applicationContext = context.getApplicationContext();
                    // The timer runs 10000 ms with 1000 ms ticks, so onFinish runs once about ten
                    // seconds later. A connect at 0 s followed by a drop at 3 s yields one call at
                    // 10 s, logged as connected, because the second broadcast found firstTime
                    // false.
                    new CountDownTimer(10000,1000)
                    {
                        public void onTick(long millisUntilFinished)
                        {
                            // not used
                        }

                        public void onFinish()
                        {
                            Log.i(TAG,"Network connected");
                            alarm = new NetworkReceiver();
                            alarm.setAlarm(applicationContext);
                            firstTime = true;
                            applicationContext = null;
                        }
                    }.start();
                }
            }
            else 
            {
                // we have no network
                if(firstTime)
                {
                    firstTime = false;
                    applicationContext = context.getApplicationContext();
                    new CountDownTimer(10000,1000)
                    {
                        public void onTick(long millisUntilFinished)
                        {
                            // not used
                        }

                        public void onFinish()
                        {
                            Log.i(TAG,"Network disconnected");
                            alarm = new NetworkReceiver();
                            alarm.setAlarm(applicationContext);
                            firstTime = true;
                            applicationContext = null;
                        }
                    }.start();
                }
            }
        }
        catch(Exception ex) 
        { 
            // Resetting here keeps an exception from leaving firstTime false, which would block
            // every later update.
            firstTime = true;
            applicationContext = null;
            Log.e(TAG,ex.getMessage(),ex);
            Utils.LogTheError(context, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
        }
    }
}

/*
 * Keeps a repeating wake-up alarm whose PendingIntent targets this receiver, which sends two
 * heartbeat broadcasts each time it fires. setAlarm cancels the alarm when there is no active
 * network or it is not connected. Otherwise it schedules one that fires at once and then every
 * interval minutes. cancelAlarm rebuilds the same PendingIntent so AlarmManager can match and
 * remove it.
 */
package com.mirenix.picupdialer.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkReceiver extends BroadcastReceiver
{    
    static final String TAG = "NetworkAlarm";
    /**
     * Interval in minutes.
     */
    static final int DEFAULT = 5;
    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
        context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        Log.i(TAG,"Heartbeat sent");
    }
    public void setAlarm(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null)
        {
            cancelAlarm(context);
        }
        else
        {
            // good to go
            if(!netInfo.isConnected())
            {
                cancelAlarm(context);
            }
            else
            {
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(context,NetworkReceiver.class);
                // Request code 0 and flags 0 with this explicit intent match cancelAlarm, and
                // setRepeating replaces any earlier alarm with an equal PendingIntent.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
                int interval = DEFAULT;
                // Both branches give 5, so every network type gets a five-minute interval.
                if(netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    interval = 5;
                }
                else
                {
                    interval = 5;
                }
                // 1000 * 60 * 5 = 300000 ms; the first trigger is the current time, so the first
                // heartbeat goes out right away.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(),1000 * 60 * interval,pi);
                Log.i(TAG,"Alarm interval set to " +interval + " minutes");
            }
        }
    }
    public void cancelAlarm(Context context)
    {
        Intent intent = new Intent(context,NetworkReceiver.class);        
        // Must equal the PendingIntent built in setAlarm, or cancel finds no match.
        PendingIntent pi = PendingIntent.getBroadcast(context,0, intent,0);        
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
        Log.i(TAG,"Alarm cancelled");
    }
}

/*
 * Lets the user preview and pick a ringtone. onCreate paints the screen with the saved skin and
 * fills a list from the songsNames string array through RingtonesAdapter, starting at the position
 * that RingtoneHandler gives for the saved ringtone id. onMediaPlayerCreated overwrites
 * mCurrentRingtoneId with the id it receives, and the choose button returns that id under
 * EXTRA_RINGTONE_ID with RESULT_OK. Choose, exit and back each stop the adapter's playback first.
 * Exit and back set no result, so the caller receives a cancelled result.
 */
package com.mirenix.picupdialer.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.adapter.RingtonesAdapter;
import com.mirenix.picupdialer.app.interfaces.MediaPlayerCallBack;
import com.mirenix.picupdialer.app.util.CustomFontsLoader;
import com.mirenix.picupdialer.app.util.RingtoneHandler;
import com.mirenix.picupdialer.app.util.SkinsHandler;

import java.util.ArrayList;
import java.util.Collections;

public class PickRingtoneActivity extends Activity implements MediaPlayerCallBack {
    /**
     * Starts as the saved preference and is replaced on each onMediaPlayerCreated call. This class
     * never writes it to preferences; it is only returned to the caller.
     */
    private int mCurrentRingtoneId;
    /**
     * Holds the same string as MenuActivity.EXTRA_RINGTONE_ID, which lets MenuActivity find the
     * chosen id in the result.
     */
    public static final String EXTRA_RINGTONE_ID = "RingtoneID";
    private RingtonesAdapter mRingtonesAdapter;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.pick_ringtone_page);


        // init the app tracker
        new Thread(new Runnable(){
            public void run(){
                PicUpApplication application = (PicUpApplication) getApplication();
                application.getTracker(
                        PicUpApplication.TrackerName.APP_TRACKER);

            }
        }).start();

        // MenuActivity starts this screen without this extra, so the default 0, which is a fully
        // transparent color int, is applied to all three frames.
        int mBackgroundColor = getIntent().getIntExtra("backgroundColor", 0);

        FrameLayout mFirstFrameLayout = (FrameLayout)findViewById(R.id.ringtoneFrame1);
        FrameLayout mSecondFrameLayout = (FrameLayout)findViewById(R.id.ringtoneFrame2);
        FrameLayout mThirdFrameLayout = (FrameLayout)findViewById(R.id.ringtoneFrame3);

        mFirstFrameLayout.setBackgroundColor(mBackgroundColor);
        mSecondFrameLayout.setBackgroundColor(mBackgroundColor);
        mThirdFrameLayout.setBackgroundColor(mBackgroundColor);



        TextView ringtone_activity_title = (TextView)findViewById(R.id.ringtone_activity_title);
        ringtone_activity_title.setTypeface(CustomFontsLoader.getTypeface(this, CustomFontsLoader.ROBOTO));

        RelativeLayout choose = (RelativeLayout)findViewById(R.id.choose);
        RelativeLayout exit = (RelativeLayout)findViewById(R.id.exit);
        ImageView buttomDivider = (ImageView)findViewById(R.id.buttomDivider);
        buttomDivider.bringToFront();

        ListView songList = (ListView)findViewById(R.id.ringtonesListView);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        // get preferences
        SharedPreferences mPreferences = getSharedPreferences("PicUpPreferences", MODE_PRIVATE);
        // read the saved skin into mCurrentSkin
        int mCurrentSkin = mPreferences.getInt("profile_skin_color", 11);
        SkinsHandler skinsHandler = new SkinsHandler(getApplicationContext(), mCurrentSkin,false);
        skinsHandler.paintViewBackground(mainLayout, true);

        mCurrentRingtoneId = mPreferences.getInt("profile_ringtone", R.raw._01_happy);

        RingtoneHandler ringtoneHandler = new RingtoneHandler(this, mCurrentRingtoneId);

        String[] songsNamesArray = getResources().getStringArray(R.array.songsNames);
        ArrayList<String> songsNamesList = new ArrayList<>();

        Collections.addAll(songsNamesList, songsNamesArray);

        // The last argument is the list position of the saved ringtone. It comes from the
        // RingtoneHandler built with that same id, so the list opens on the current choice.
        mRingtonesAdapter = new RingtonesAdapter(this, R.layout.ringtones_list, songsNamesList, ringtoneHandler.getCurrentRingtonePosition());

        songList.setAdapter(mRingtonesAdapter);

        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops and releases the player before finishing, so the preview does not keep
                // playing after the screen closes.
                stopMusic(true);
                Intent i = new Intent();
                i.putExtra(EXTRA_RINGTONE_ID, mCurrentRingtoneId);
                setResult(Activity.RESULT_OK, i);
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout_up);
            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult is called, so the caller gets RESULT_CANCELED and keeps its
                // previous ringtone.
                stopMusic(true);
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout_up);
            }
        });


    }

    @Override
    public void onMediaPlayerCreated(MediaPlayer mediaPlayer, int ringtoneID, String text) {
        mCurrentRingtoneId = ringtoneID;
    }

    @Override public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");


    }

    @Override
    public void onBackPressed() {
        stopMusic(true);
        super.onBackPressed();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout_up);
    }

    private void stopMusic(boolean releasePlayer){
        mRingtonesAdapter.stopMusic(releasePlayer);
    }

    @Override
    public void onPause() {
        // Stops playback whenever the screen leaves the foreground, for example when the user
        // switches apps, not only when it closes.
        stopMusic(true);
        super.onPause();
    }

}

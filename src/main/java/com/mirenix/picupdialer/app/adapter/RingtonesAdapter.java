package com.mirenix.picupdialer.app.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.interfaces.MediaPlayerCallBack;

import java.util.ArrayList;

/**
 * Ringtone list rows. Tapping a row highlights it, plays its ringtone in a loop and reports the
 * choice to the context, which must be a MediaPlayerCallBack.
 */
public class RingtonesAdapter extends ArrayAdapter<String> {
    // Same order as RingtoneHandler and the songsNames array
    private static final int[] mRingtonesId = {
            R.raw._01_happy,
            R.raw._02_sugar,
            R.raw._03_watch_me,
            R.raw._04_shake_it_off,
            R.raw._05_all_about_bass,
            R.raw._06_let_it_go,
            R.raw._07_just_way_u_r,
            R.raw._08_wake_me_up,
            R.raw._09_bannana,
            R.raw._10_happy_birthday,
            R.raw._11_are_u_with_me,
            R.raw._12_what_makes_u,
            R.raw._13_stay_with_me,
            R.raw._14_see_u_again,
            R.raw._15_dont_tellem,
            R.raw._16_black_widow,
            R.raw._17_is_this_love,
            R.raw._18_tzofim_afik
    };
    private static final int SELECTED_ROW_COLOR = 0x40000000;
    private Context mContext;
    private int mSelectedPosition;
    private MediaPlayer mMediaPlayer;

    public RingtonesAdapter(Context context, int rowLayout, ArrayList<String> names, int selectedPosition) {
        super(context, rowLayout, names);
        mContext = context;
        mSelectedPosition = selectedPosition;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        row.setBackgroundColor(position == mSelectedPosition ? SELECTED_ROW_COLOR : 0);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedPosition = position;
                notifyDataSetChanged();
                playRingtone(position);
            }
        });
        return row;
    }

    private void playRingtone(int position) {
        stopMusic(true);
        mMediaPlayer = MediaPlayer.create(mContext, mRingtonesId[position]);
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(true);
            mMediaPlayer.start();
        }
        ((MediaPlayerCallBack) mContext).onMediaPlayerCreated(mMediaPlayer, mRingtonesId[position], getItem(position));
    }

    public void stopMusic(boolean releaseMediaPlayer) {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            if (releaseMediaPlayer) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }
}

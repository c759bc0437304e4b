/*
 * Draws ringtone rows whose background marks mSelectedPosition. A tap moves the selection, rebinds
 * the list and replaces any playing MediaPlayer with a new looping one for that row. The row
 * position indexes RingtoneHandler.mRingtonesId, so the names must be in that array's order. The
 * new player goes to the context through MediaPlayerCallBack, and stopMusic lets the owner stop or
 * release it.
 */
package com.mirenix.picupdialer.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mirenix.picupdialer.app.interfaces.MediaPlayerCallBack;
import com.mirenix.picupdialer.app.util.RingtoneHandler;

import java.util.ArrayList;

/**
 * Ringtone list rows, in RingtoneHandler's order (that of the songsNames array). Tapping a row
 * highlights it, plays its ringtone in a loop and reports the choice to the context, which must be
 * a MediaPlayerCallBack.
 */
public class RingtonesAdapter extends ArrayAdapter<String> {
    /**
     * An ARGB int: translucent black laid over the selected row.
     */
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
        // Rows are recycled, so the background is set both ways on every bind.
        row.setBackgroundColor(position == mSelectedPosition ? SELECTED_ROW_COLOR : Color.TRANSPARENT);
        // The listener is replaced on every bind, so the captured position always matches the row
        // being shown.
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
        // The previous player is released before a new one is made, so only one ringtone plays at
        // a time.
        stopMusic(true);
        // create returns null when the resource cannot be played. The callback below still
        // receives that null.
        mMediaPlayer = MediaPlayer.create(mContext, RingtoneHandler.mRingtonesId[position]);
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(true);
            mMediaPlayer.start();
        }
        ((MediaPlayerCallBack) mContext).onMediaPlayerCreated(mMediaPlayer, RingtoneHandler.mRingtonesId[position], getItem(position));
    }

    /**
     * With false the player is only stopped and kept. The next playRingtone releases it, because
     * it calls this method with true.
     */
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

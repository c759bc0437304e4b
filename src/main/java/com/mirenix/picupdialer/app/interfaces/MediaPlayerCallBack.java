package com.mirenix.picupdialer.app.interfaces;

import android.media.MediaPlayer;

/**
 * Told by RingtonesAdapter when a tapped row starts its preview: the player, the row's R.raw ringtone
 * ID and its name.
 */
public interface MediaPlayerCallBack {
    void onMediaPlayerCreated(MediaPlayer mediaPlayer, int ringtoneID, String text);
}

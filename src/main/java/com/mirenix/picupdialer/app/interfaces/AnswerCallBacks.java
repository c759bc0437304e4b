package com.mirenix.picupdialer.app.interfaces;

/**
 * Lets PhoneCallReceiver tell the answer screen that the call ended, and hand over the state of
 * the in-call buttons pressed on the ringing overlay.
 */
public interface AnswerCallBacks {
    void OnCallFinished(boolean fromActivity);

    void onWindowClosed(boolean isSpeakerOn, boolean isMuteOn, boolean didPressDialer,
                        boolean didPressAddPerson, boolean didPressBluetooth, boolean finishedCall);
}

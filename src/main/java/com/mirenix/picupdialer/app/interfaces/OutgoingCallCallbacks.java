package com.mirenix.picupdialer.app.interfaces;

/**
 * Lets OutgoingCallWindowManager tell the outgoing call screen that the call has ended.
 */
public interface OutgoingCallCallbacks {
    void startEndOfCallProcess(boolean fromActivity);
}

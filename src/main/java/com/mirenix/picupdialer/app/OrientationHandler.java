package com.mirenix.picupdialer.app;

/**
 * Handles orientation changes of views.
 */
interface OrientationHandler {
    /**
     * Called with the new orientation value whenever it changes.
     */
    void onOrientationChanged(final int orientation);
}

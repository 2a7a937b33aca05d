package com.assaabloy.mobilekeys.api.util;

/**
 * Implemented by the app to be told when {@link TwistAndGoListener} sees a twist of the phone.
 */
public interface TwistAndGoListenerCallback {
    /**
     * Called once for each twist the listener detects.
     */
    void onTwistAndGoDetected();
}

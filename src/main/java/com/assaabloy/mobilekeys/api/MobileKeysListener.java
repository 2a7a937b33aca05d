package com.assaabloy.mobilekeys.api;

/**
 * Told, on the main thread, when a change of the secure element has changed the endpoint info or the keys.
 */
public interface MobileKeysListener {

    /**
     * @param changeFlags bit 1 (value 1): the endpoint info changed; bit 2 (value 2): the mobile keys changed
     */
    void onMobileKeysChanged(int changeFlags);
}

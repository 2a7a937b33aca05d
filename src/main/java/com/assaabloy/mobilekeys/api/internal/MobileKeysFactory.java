package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.MobileKeys;

/**
 * Gives the MobileKeys instance.
 */
public interface MobileKeysFactory {

    /**
     * Lets callers reach MobileKeys without depending on how the instance is created.
     */
    MobileKeys getMobileKeys();
}

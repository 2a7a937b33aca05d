package com.assaabloy.mobilekeys.api.ble.internal;

/**
 * Runs when a reader may only be opened over the network and the network can't be used.
 */
public interface DoNotOpenNetworkAction {
    /**
     * Called in place of the network opening; it gets no reader and no reason.
     */
    void run();
}

package com.assaabloy.mobilekeys.api.ble.internal;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

/**
 * Opens a reader over the network instead of BLE.
 */
public interface DoOpenNetworkAction {
    /**
     * Gets the reader and the opening type that the BLE opening would have used.
     */
    void run(Reader reader, OpeningType openingType, boolean fallbackToBle);
}

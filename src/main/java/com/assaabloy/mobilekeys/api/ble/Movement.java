package com.assaabloy.mobilekeys.api.ble;

/**
 * How a reader's signal has changed between its last two advertisements.
 */
public enum Movement {
    /**
     * Comes from the filtered RSSI: a rise means APPROACHING, and UNKNOWN holds until a second
     * advertisement.
     */
    APPROACHING,
    LEAVING,
    STILL,
    UNKNOWN
}

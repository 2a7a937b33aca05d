package com.assaabloy.mobilekeys.api.ble;

/**
 * The ways a reader opening can be triggered over BLE.
 */
public enum OpeningType {
    PROXIMITY,
    MOTION,
    SEAMLESS
}

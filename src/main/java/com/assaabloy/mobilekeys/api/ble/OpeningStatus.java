package com.assaabloy.mobilekeys.api.ble;

/**
 * Outcome of an opening session with a reader.
 */
public enum OpeningStatus {
    SUCCESS,
    REJECTED,
    READER_ANTI_PASSBACK,
    TIMED_OUT,
    READER_FAILURE,
    BLUETOOTH_COMMUNICATION_FAILED
}

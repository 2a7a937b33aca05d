/*
 * Turns the integer error code passed to AdvertiseCallback.onStartFailure into the name of the
 * matching platform constant, for log output.
 */
package com.assaabloy.mobilekeys.api.ble.util;

import android.bluetooth.le.AdvertiseCallback;

/**
 * Log texts for the error codes of {@link AdvertiseCallback#onStartFailure(int)}.
 */
public final class AdvertisementErrorCodeUtils {
    /**
     * No instances; the class holds only a static lookup.
     */
    private AdvertisementErrorCodeUtils() {
    }

    /**
     * Returns the constant's name for the five codes matched here; any other code, for example 99,
     * gives ADVERTISE_FAILED_UNKNOWN_99, so the raw value still reaches the log.
     */
    public static String asString(int errorCode) {
        switch (errorCode) {
            case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                return "ADVERTISE_FAILED_DATA_TOO_LARGE";
            case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                return "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
            case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                return "ADVERTISE_FAILED_ALREADY_STARTED";
            case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                return "ADVERTISE_FAILED_INTERNAL_ERROR";
            case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                return "ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
            default:
                return "ADVERTISE_FAILED_UNKNOWN_" + errorCode;
        }
    }
}

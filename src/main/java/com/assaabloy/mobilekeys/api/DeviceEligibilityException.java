package com.assaabloy.mobilekeys.api;

/**
 * The eligibility of the device could not be determined.
 */
public class DeviceEligibilityException extends Exception {

    public DeviceEligibilityException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public DeviceEligibilityException(String message, Throwable cause) {
        super(message, cause);
    }
}

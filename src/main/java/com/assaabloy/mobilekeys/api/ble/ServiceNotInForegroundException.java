package com.assaabloy.mobilekeys.api.ble;

/**
 * Thrown when scanning is requested in the background but the scan configuration does not allow it.
 */
public class ServiceNotInForegroundException extends RuntimeException {

    /**
     * Unchecked, so scan start calls need not declare it; catch it where scanning is requested.
     */
    public ServiceNotInForegroundException(String message) {
        super(message);
    }
}

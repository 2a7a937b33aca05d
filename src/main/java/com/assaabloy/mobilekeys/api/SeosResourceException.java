package com.assaabloy.mobilekeys.api;

/**
 * Thrown when a {@link SeosResource} can't be opened, read or written.
 */
public class SeosResourceException extends Exception {

    /**
     * Keeps the underlying failure as the cause.
     */
    public SeosResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Unchecked: the secure element answered without the data asked for, or with an error.
 */
public class SecureElementException extends RuntimeException {
    public SecureElementException(String message) {
        super(message);
    }

    public SecureElementException(String message, Throwable cause) {
        // Use this form when wrapping a thrown failure so its stack trace is kept.
        super(message, cause);
    }
}

package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Unchecked: the connection to the secure element failed while opening a session.
 */
public class SecureElementConnectionException extends RuntimeException {
    public SecureElementConnectionException(String message, Throwable cause) {
        // The cause keeps the underlying failure for logs and callers.
        super(message, cause);
    }
}

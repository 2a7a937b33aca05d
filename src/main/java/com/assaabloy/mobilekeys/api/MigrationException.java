package com.assaabloy.mobilekeys.api;

/**
 * Thrown when a step of migrating the SDK's stored data fails.
 */
public class MigrationException extends RuntimeException {

    /**
     * Unchecked, so a failed migration step travels up without throws clauses.
     */
    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Carries an internal error code and an optional status text, and builds the exception message
 * from both.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

/**
 * A failed Mobile Keys operation, with the error code of its cause.
 */
public class MobileKeysException extends Exception {

    private final InternalErrorCode errorCode;
    private final String errorStatus;

    public MobileKeysException(InternalErrorCode errorCode, Throwable cause, String errorStatus) {
        // The message is "code: status" when a status is given and just the code otherwise.
        // String.valueOf turns a null code into "null" without throwing.
        super(errorStatus != null ? errorCode + ": " + errorStatus : String.valueOf(errorCode), cause);
        this.errorCode = errorCode;
        this.errorStatus = errorStatus;
    }

    public InternalErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorStatus() {
        return errorStatus;
    }
}

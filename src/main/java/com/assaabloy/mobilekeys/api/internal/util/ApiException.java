/*
 * Unchecked exception carrying an InternalErrorCode and an optional status text; the three shorter
 * constructors all delegate to the four-argument one, passing null for what they omit.
 */
package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

/**
 * Unchecked failure inside the SDK, with its InternalErrorCode and an optional status text.
 */
public class ApiException extends RuntimeException {
    private final InternalErrorCode errorCode;
    private final String errorStatus;

    public ApiException(InternalErrorCode errorCode) {
        this(errorCode, null, null);
    }

    public ApiException(InternalErrorCode errorCode, Throwable cause) {
        this(errorCode, cause, null);
    }

    public ApiException(InternalErrorCode errorCode, String errorStatus) {
        this(errorCode, null, errorStatus);
    }

    public ApiException(InternalErrorCode errorCode, Throwable cause, String errorStatus) {
        // Builds the message from the code, appending the status only when present: SDK_BUSY with
        // status "retry" gives "SDK_BUSY: retry", without a status just "SDK_BUSY"; a null code
        // gives "null".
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

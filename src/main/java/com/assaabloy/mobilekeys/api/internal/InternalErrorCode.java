package com.assaabloy.mobilekeys.api.internal;

/**
 * Error codes of the SDK's internal failures; carried by ApiException and handed on to MobileKeysException.
 */
public enum InternalErrorCode {
    SECURE_ELEMENT_ERROR,
    SDK_BUSY,
    API_SESSION_CLOSED,
    INTERNAL_ERROR,
    UNKNOWN_ERROR,
    ENDPOINT_ERROR,
    SERVER_COMMUNICATION_FAILED,
    UNKNOWN_INVITATION_CODE,
    DATA_STORAGE_ENCRYPTION_FAILED,
    DATA_STORAGE_DECRYPTION_FAILED;

    /**
     * Maps the HTTP status of a failed endpoint request: a server failure (5xx) is a communication failure,
     * any other status an endpoint error.
     */
    public static InternalErrorCode fromStatusCode(int statusCode) {
        // E.g. 503 gives SERVER_COMMUNICATION_FAILED, while 404 or 302 give ENDPOINT_ERROR. Any
        // code of 500 or more counts, 600 included.
        return statusCode >= 500 ? SERVER_COMMUNICATION_FAILED : ENDPOINT_ERROR;
    }
}

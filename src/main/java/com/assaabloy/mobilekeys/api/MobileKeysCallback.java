package com.assaabloy.mobilekeys.api;

/**
 * Told when an asynchronous Mobile Keys operation has ended, on the main thread.
 */
public interface MobileKeysCallback {

    void handleMobileKeysTransactionCompleted();

    /**
     * The error code and status of the failed operation travel in the exception.
     */
    void handleMobileKeysTransactionFailed(MobileKeysException e);
}

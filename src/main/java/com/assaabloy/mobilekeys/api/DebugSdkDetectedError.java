package com.assaabloy.mobilekeys.api;

/**
 * Thrown when a debug build of the SDK runs inside an application that is not debuggable.
 */
public class DebugSdkDetectedError extends Error {

    /**
     * An Error rather than an Exception, so catch (Exception) blocks do not stop it.
     */
    public DebugSdkDetectedError(String message) {
        super(message);
    }
}

// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access;

/** A session could not be opened: the selection or the authentication failed. */
public class SessionException extends Exception {
    public SessionException(String message) {
        super(message);
    }
}

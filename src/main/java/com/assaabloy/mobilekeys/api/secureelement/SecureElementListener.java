package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Told when the content of the secure element has changed (keys or endpoint data).
 */
public interface SecureElementListener {
    /**
     * Carries no details; listeners must reread whatever content they need.
     */
    void onSecureElementChange();
}

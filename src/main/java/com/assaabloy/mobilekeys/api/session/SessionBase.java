package com.assaabloy.mobilekeys.api.session;

/**
 * The open state of a session with the secure element.
 */
public interface SessionBase {

    boolean isOpen();

    boolean isSessionOpen();
}

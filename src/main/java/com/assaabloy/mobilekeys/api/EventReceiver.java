package com.assaabloy.mobilekeys.api;

/**
 * Receives the events posted for the event classes it is registered for.
 */
public interface EventReceiver {
    /**
     * The event is an instance of one of the classes this receiver was registered for.
     */
    void onEvent(Object event);
}

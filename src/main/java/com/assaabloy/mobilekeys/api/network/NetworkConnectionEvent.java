/*
 * Immutable value for one network reader session event: what happened, the reader's identifier
 * string and an info type, each returned unchanged by its getter.
 */
package com.assaabloy.mobilekeys.api.network;

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;

/**
 * An event of a network reader session, identified by the reader's address.
 */
public class NetworkConnectionEvent {

    private final ReaderConnectionEventType eventType;
    private final String identifier;
    private final ReaderConnectionInfoType info;

    /**
     * No argument is checked here, so null values are stored and handed back by the getters as
     * they are.
     */
    public NetworkConnectionEvent(ReaderConnectionEventType eventType, String identifier, ReaderConnectionInfoType info) {
        this.eventType = eventType;
        this.identifier = identifier;
        this.info = info;
    }

    public ReaderConnectionEventType getEventType() {
        return eventType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public ReaderConnectionInfoType getInfo() {
        return info;
    }
}

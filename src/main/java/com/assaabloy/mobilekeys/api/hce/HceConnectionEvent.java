/*
 * Immutable value for one NFC reader connection event: its type, a completion code and an info
 * type, together with the connection handler it came from. The handler is stored, but no getter
 * returns it, so users of the event see only the other three values, each returned unchanged.
 */
package com.assaabloy.mobilekeys.api.hce;

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;

import app.reflect.HceConnectionHandler;

/**
 * An event of an NFC reader connection: opened, closed with a completion code, or information.
 */
public class HceConnectionEvent {

    private final HceConnectionHandler handler;
    private final ReaderConnectionEventType eventType;
    private final int completionCode;
    private final ReaderConnectionInfoType info;

    public HceConnectionEvent(HceConnectionHandler handler, ReaderConnectionEventType eventType, int completionCode,
                              ReaderConnectionInfoType info) {
        this.handler = handler;
        this.eventType = eventType;
        this.completionCode = completionCode;
        this.info = info;
    }

    public ReaderConnectionEventType getEventType() {
        return eventType;
    }

    public int getCompletionCode() {
        return completionCode;
    }

    public ReaderConnectionInfoType getInfo() {
        return info;
    }
}

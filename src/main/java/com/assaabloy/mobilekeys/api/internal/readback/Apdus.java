package com.assaabloy.mobilekeys.api.internal.readback;

import java.util.List;

/**
 * APDUs (hex) of a key readback, both ways: the commands from the server and the responses sent back.
 */
public class Apdus {
    private final String sessionId;
    private final List<String> readbackApdus;

    public Apdus(String sessionId, List<String> readbackApdus) {
        this.sessionId = sessionId;
        // The list is stored without a copy, so later changes by the caller show through.
        this.readbackApdus = readbackApdus;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<String> getReadbackApdus() {
        return readbackApdus;
    }
}

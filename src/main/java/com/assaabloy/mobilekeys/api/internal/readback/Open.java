package com.assaabloy.mobilekeys.api.internal.readback;

/**
 * First request of a key readback: the key's session id and token.
 */
public class Open {
    private final String sessionId;
    private final String token;

    public Open(String sessionId, String token) {
        this.sessionId = sessionId;
        this.token = token;
    }
}

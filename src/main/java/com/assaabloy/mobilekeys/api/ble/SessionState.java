package com.assaabloy.mobilekeys.api.ble;

/**
 * State of a GATT session with a reader.
 */
public enum SessionState {
    /**
     * Only CLOSED and DISCONNECTED are final. Reconnecting is allowed only from CONNECTING through
     * SUBSCRIBING, before TRANSMIT sends any data.
     */
    CLOSED(true, false),
    CONNECTING(false, true),
    CONNECTED(false, true),
    DISCOVERING(false, true),
    DISCOVERED(false, true),
    MTU_UPDATED(false, true),
    SUBSCRIBING(false, true),
    TRANSMIT(false, false),
    RECEIVE(false, false),
    /**
     * DISCONNECTING is neither final nor reconnectable: GATT events still apply to it, but a lost
     * link is not tried again.
     */
    DISCONNECTING(false, false),
    DISCONNECTED(true, false);

    private final boolean isFinal;
    private final boolean canReconnect;

    SessionState(boolean isFinal, boolean canReconnect) {
        this.isFinal = isFinal;
        this.canReconnect = canReconnect;
    }

    /**
     * @return true when the session is over and GATT events no longer apply to it
     */
    public boolean isFinal() {
        return isFinal;
    }

    /**
     * @return true when a lost connection is tried again: while the session is being set up, before any data went over
     */
    public boolean canReconnect() {
        return canReconnect;
    }
}

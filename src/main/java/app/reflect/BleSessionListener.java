package app.reflect;

import com.assaabloy.mobilekeys.api.ble.SessionState;

/**
 * Listener for session events of the BLE stack.
 */
public interface BleSessionListener {
    /**
     * @param reader The reader the session connected to
     * @param retries The connection attempts left
     * @return true if the listener accepts the connected reader (the session goes on either way)
     */
    boolean onConnected(ReaderHandle reader, int retries);

    void onStateChanged(SessionState state);

    void onDisconnectedClean(ReaderHandle reader, SessionState state);

    void onDisconnectedError(ReaderHandle reader, SessionState state);
}

package app.reflect;

import com.assaabloy.mobilekeys.api.ble.SessionState;

/**
 * Listener for session events of the BLE stack.
 */
public interface BleSessionListener {
    /**
     * @param session The reader the session connected to
     * @param retries The connection attempts left
     * @return true if the device should be accepted
     */
    boolean onConnected(ReaderHandle session, int retries);

    void onStateChanged(SessionState state);

    void onDisconnectedClean(ReaderHandle session, SessionState state);

    void onDisconnectedError(ReaderHandle session, SessionState state);
}

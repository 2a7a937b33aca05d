package app.reflect;

import com.assaabloy.mobilekeys.api.ble.SessionState;

/**
 * Listener for session events of the BLE stack.
 */
public interface BleSessionListener {
    /**
     * @param session The session that saw the device
     * @param rssi The signal strength received from Bluetooth
     * @return true if the device should be accepted
     */
    boolean shouldAcceptDevice(ReaderEventSource session, int rssi);

    void onSessionStateChanged(SessionState state);

    void onSessionClosed(ReaderEventSource session, SessionState state);

    void onSessionUpdate(ReaderEventSource session, SessionState state);
}

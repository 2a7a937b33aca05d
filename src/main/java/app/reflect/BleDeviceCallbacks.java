package app.reflect;

import com.assaabloy.mobilekeys.api.ble.Device;

/**
 * BLE active device interface class.
 * <p/>
 * This interface is used to interact with a BLE device.
 */
public interface BleDeviceCallbacks {
    boolean checkReady();

    boolean matchesDevice(Device device);

    boolean isFinished();

    void reset();

    boolean hasPending();

    byte[] nextCommand();

    void cancel();

    void handleResponse(byte[] response);

    void setStatus(int status);
}

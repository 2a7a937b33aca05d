package app.reflect;

import com.assaabloy.mobilekeys.api.ble.Device;

/**
 * BLE active device interface class.
 * <p/>
 * This interface is used to interact with a BLE device.
 */
public interface BleDeviceCallbacks {
    boolean checkReady();

    boolean open(Device device);

    boolean isFinished();

    void prepare();

    boolean hasData();

    byte[] nextData();

    void close();

    void write(byte[] response);

    void setStatus(int status);
}

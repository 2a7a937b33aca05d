package app.reflect;

import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;

/**
 * A reader as the scanning and GATT side keep it: its address, what it advertises and when it was last seen.
 */
public interface ReaderHandle extends Device {
    DeviceContext deviceContext();

    Reader.ScanInfo discoveryInfo();

    /**
     * The filtered signal strength, in dBm.
     */
    int rssi();

    /**
     * Records one more advertisement of the reader.
     */
    void update(ScanResponse scanRecord, DeviceContext deviceContext, RssiSensitivity rssiSensitivity);
}

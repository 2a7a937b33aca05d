package app.reflect;

import android.util.SparseArray;

/**
 * One advertisement of a reader, as the scanner saw it.
 */
public class ScanResponse {
    private final String address;
    private final int rssi;
    private final long timestamp;
    private final SparseArray<byte[]> vendorData;

    /**
     * The rssi is in dBm; vendorData is kept as given, not copied.
     */
    public ScanResponse(String address, int rssi, long timestamp, SparseArray<byte[]> vendorData) {
        this.address = address;
        this.rssi = rssi;
        this.timestamp = timestamp;
        this.vendorData = vendorData;
    }

    public String bluetoothDeviceAddress() {
        return address;
    }

    public int rssi() {
        return rssi;
    }

    /**
     * @return when the advertisement was received, in milliseconds of {@link System#currentTimeMillis()}
     */
    public long timestamp() {
        return timestamp;
    }

    /**
     * @return the manufacturer specific data of the advertisement, by manufacturer id
     */
    public SparseArray<byte[]> vendorData() {
        return vendorData;
    }
}

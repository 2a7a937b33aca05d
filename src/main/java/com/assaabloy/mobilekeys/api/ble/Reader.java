/*
 * Represents a reader found by scanning: its address and name are fixed, while the device context
 * and signal data change with each advertisement passed to update. update adds this phone's RSSI
 * offset to the measured value. ScanInfo then optionally smooths it through a SignalFilter and
 * keeps the previous value, so movement is judged from the last two filtered readings. Reader's
 * signal getters delegate to ScanInfo, whose state methods are synchronized so that updates and
 * reads see a consistent state.
 */
package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.reflect.DeviceContext;
import app.reflect.ReaderHandle;
import app.reflect.ScanResponse;

/**
 * A reader seen by the SDK, with the signal information of its latest advertisements.
 */
public class Reader implements ReaderHandle {

    /**
     * Replaced on every update and may be null. isNetworkSupported treats null as no network
     * support.
     */
    protected DeviceContext deviceInfo;
    private final String address;
    private final String name;
    private final ScanInfo scanInfo;

    public Reader(String address, String name, DeviceContext deviceInfo) {
        this(address, name, deviceInfo, null);
    }

    public Reader(String address, String name, DeviceContext deviceInfo, SignalFilter filter) {
        this.address = address;
        this.name = name;
        this.deviceInfo = deviceInfo;
        this.scanInfo = new ScanInfo(filter);
    }

    public String address() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int rssi() {
        return scanInfo.getRssi();
    }

    public int rawRssi() {
        return scanInfo.getRawRssi();
    }

    public long lastScanTimeStamp() {
        return scanInfo.getLastScanTimeStamp();
    }

    public Collection<Long> scanHistory() {
        return scanInfo.getScanHistory();
    }

    public Movement getMovement() {
        return resolveMovement();
    }

    public boolean isNetworkSupported() {
        return deviceInfo != null && deviceInfo.isNetworkSupported();
    }

    @Override
    public DeviceContext deviceContext() {
        return deviceInfo;
    }

    @Override
    public ScanInfo discoveryInfo() {
        return scanInfo;
    }

    /**
     * Records an advertisement of the reader, its RSSI compensated for this phone's sensitivity.
     */
    @Override
    public void update(ScanResponse scanRecord, DeviceContext deviceContext, RssiSensitivity rssiSensitivity) {
        this.deviceInfo = deviceContext;
        // The offset is applied before filtering: a measured -70 becomes -60 with HIGH (+10) and
        // -80 with LOW (-10).
        scanInfo.update(scanRecord.rssi() + rssiSensitivity.getRssiOffset(), scanRecord.timestamp());
    }

    protected ScanInfo getScanInfo() {
        return scanInfo;
    }

    protected Movement resolveMovement() {
        return scanInfo.getMovement();
    }

    @Override
    public String toString() {
        return name + " (" + address + ")";
    }

    /**
     * The signal information of a reader's advertisements, newest last.
     */
    public static class ScanInfo {
        private final SignalFilter filter;
        private final List<Long> scanHistory = new ArrayList<>();
        private int rssi;
        private int previousRssi;
        private int rawRssi;
        private long lastScanTimeStamp;

        ScanInfo(SignalFilter filter) {
            this.filter = filter;
        }

        /**
         * Records one advertisement of the reader.
         */
        public synchronized void update(int rawRssi, long timeStamp) {
            // Before the first update rssi is 0, so the first previousRssi recorded is 0.
            // getMovement avoids using it by requiring two history entries.
            this.previousRssi = rssi;
            this.rawRssi = rawRssi;
            // Without a filter, the filtered and raw values are the same.
            this.rssi = filter != null ? filter.filter(rawRssi) : rawRssi;
            this.lastScanTimeStamp = timeStamp;
            // Each advertisement appends its timestamp, and getMovement counts these entries.
            scanHistory.add(timeStamp);
        }

        public synchronized int getRssi() {
            return rssi;
        }

        public synchronized int getRawRssi() {
            return rawRssi;
        }

        public synchronized long getLastScanTimeStamp() {
            return lastScanTimeStamp;
        }

        public long lastDiscoveredTime() {
            return getLastScanTimeStamp();
        }

        public synchronized Collection<Long> getScanHistory() {
            // Returns a copy, so callers iterate without holding the lock and don't see later
            // updates.
            return new ArrayList<>(scanHistory);
        }

        synchronized Movement getMovement() {
            // Example: filtered readings of -80 then -75 give APPROACHING, -75 then -80 give
            // LEAVING, and two equal readings give STILL.
            if (scanHistory.size() < 2) {
                return Movement.UNKNOWN;
            } else if (rssi > previousRssi) {
                return Movement.APPROACHING;
            } else if (rssi < previousRssi) {
                return Movement.LEAVING;
            }
            return Movement.STILL;
        }
    }
}

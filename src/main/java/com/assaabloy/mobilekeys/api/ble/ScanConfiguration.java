/*
 * Holds the immutable scan and opening settings that the Builder gathers, each with a default, and
 * serves them to the scanning side through the ModeEvents and AdvertiseConfigHolder methods it
 * overrides. The constructor copies the lock service code map, so later builder calls don't reach
 * a built configuration. The vendor data, opening trigger and advertise config are shared by
 * reference. scanSettings and scanFilterBuilder create a new object on each call.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.SparseArray;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.reflect.AdvertiseConfig;
import app.reflect.AdvertiseConfigHolder;
import app.reflect.ModeEvents;

/**
 * How the SDK scans for readers and opens them. Build it with {@link Builder} and hand it to
 * {@code MobileKeysApi.initialize}.
 */
public class ScanConfiguration extends ModeEvents implements AdvertiseConfigHolder {
    private final BluetoothMode bluetoothMode;
    private final Map<Integer, UuidPair> lockServiceCodeUuids;
    private final SparseArray<byte[]> defaultAdvertisementVendorData;
    private final long scanCleanupInterval;
    private final long scanTimeout;
    private final RssiSensitivity rssiSensitivity;
    private final ScanMode scanMode;
    private final boolean allowBackgroundScanning;
    private final OpeningTrigger rootOpeningTrigger;
    private final AdvertiseConfig advertiseConfig;

    private ScanConfiguration(Builder builder) {
        this.bluetoothMode = builder.bluetoothMode;
        // Copied and then wrapped, so a Builder reused after build cannot change this map, and
        // callers of lockServiceCodeUuids cannot modify it.
        this.lockServiceCodeUuids = Collections.unmodifiableMap(new HashMap<>(builder.lockServiceCodeUuids));
        // Shared by reference, so changes to the SparseArray or its byte arrays after build show
        // through here.
        this.defaultAdvertisementVendorData = builder.defaultAdvertisementVendorData;
        this.scanCleanupInterval = builder.scanCleanupInterval;
        this.scanTimeout = builder.scanTimeout;
        this.rssiSensitivity = builder.rssiSensitivity;
        this.scanMode = builder.scanMode;
        this.allowBackgroundScanning = builder.allowBackgroundScanning;
        this.rootOpeningTrigger = builder.rootOpeningTrigger;
        this.advertiseConfig = builder.advertiseConfig;
    }

    @Override
    public BluetoothMode bluetoothMode() {
        return bluetoothMode;
    }

    @Override
    public SparseArray<byte[]> defaultAdvertisementVendorData() {
        return defaultAdvertisementVendorData;
    }

    @Override
    public long scanCleanupInterval() {
        return scanCleanupInterval;
    }

    @Override
    public Map<Integer, UuidPair> lockServiceCodeUuids() {
        return lockServiceCodeUuids;
    }

    @Override
    public RssiSensitivity rssiSensitivity() {
        return rssiSensitivity;
    }

    @Override
    public ScanMode scanMode() {
        return scanMode;
    }

    @Override
    public ScanSettings scanSettings() {
        // Sets only the scan mode and leaves the rest of ScanSettings at platform defaults. For
        // example, LOW_LATENCY maps to SCAN_MODE_LOW_LATENCY.
        return new ScanSettings.Builder().setScanMode(scanMode.getScanSettingsMode()).build();
    }

    @Override
    public ScanFilter.Builder scanFilterBuilder() {
        // A new, empty builder on each call, so one caller's criteria never reach another's.
        return new ScanFilter.Builder();
    }

    @Override
    public long scanTimeout() {
        return scanTimeout;
    }

    public boolean allowBackgroundScanning() {
        return allowBackgroundScanning;
    }

    public OpeningTrigger getRootOpeningTrigger() {
        return rootOpeningTrigger;
    }

    /**
     * @return what the phone advertises in peripheral mode, or null when it does not advertise
     */
    public AdvertiseConfig advertiseConfig() {
        return advertiseConfig;
    }

    public static class Builder {
        /**
         * Defaults: both roles, no lock service codes, empty vendor data, 1000 ms cleanup
         * interval, 5000 ms scan timeout, NORMAL sensitivity (offset 0), low-latency scanning, no
         * background scanning, a BLE-only trigger and no advertising.
         */
        private BluetoothMode bluetoothMode = BluetoothMode.DUAL;
        private final Map<Integer, UuidPair> lockServiceCodeUuids = new HashMap<>();
        private SparseArray<byte[]> defaultAdvertisementVendorData = new SparseArray<>();
        private long scanCleanupInterval = 1000L;
        private long scanTimeout = 5000L;
        private RssiSensitivity rssiSensitivity = RssiSensitivity.NORMAL;
        private ScanMode scanMode = ScanMode.LOW_LATENCY;
        private boolean allowBackgroundScanning;
        /**
         * Each Builder creates its own trigger. Configurations built by the same builder share it,
         * and with it its reader list.
         */
        private OpeningTrigger rootOpeningTrigger = new OpeningTrigger();
        private AdvertiseConfig advertiseConfig;

        public Builder setBluetoothMode(BluetoothMode bluetoothMode) {
            this.bluetoothMode = bluetoothMode;
            return this;
        }

        /**
         * @param lockServiceCode the reader type
         * @param uuidPair the GATT service the reader type advertises and the characteristic carrying its data
         */
        public Builder addLockServiceCode(int lockServiceCode, UuidPair uuidPair) {
            // A repeated lock service code replaces the pair stored earlier.
            this.lockServiceCodeUuids.put(lockServiceCode, uuidPair);
            return this;
        }

        public Builder setDefaultAdvertisementVendorData(SparseArray<byte[]> vendorData) {
            this.defaultAdvertisementVendorData = vendorData;
            return this;
        }

        public Builder setScanCleanupInterval(long millis) {
            this.scanCleanupInterval = millis;
            return this;
        }

        /**
         * @param millis how long a reader stays listed after its last advertisement
         */
        public Builder setScanTimeout(long millis) {
            this.scanTimeout = millis;
            return this;
        }

        public Builder setRssiSensitivity(RssiSensitivity rssiSensitivity) {
            this.rssiSensitivity = rssiSensitivity;
            return this;
        }

        public Builder setScanMode(ScanMode scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setAllowBackgroundScanning(boolean allowBackgroundScanning) {
            this.allowBackgroundScanning = allowBackgroundScanning;
            return this;
        }

        public Builder setRootOpeningTrigger(OpeningTrigger rootOpeningTrigger) {
            this.rootOpeningTrigger = rootOpeningTrigger;
            return this;
        }

        public Builder setAdvertiseConfig(AdvertiseConfig advertiseConfig) {
            this.advertiseConfig = advertiseConfig;
            return this;
        }

        public ScanConfiguration build() {
            // Can be called more than once. Each call copies the lock service codes again but
            // shares the other reference fields with earlier builds.
            return new ScanConfiguration(this);
        }
    }
}

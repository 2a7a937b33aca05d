package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.le.ScanSettings;

/**
 * Scan duty cycle, as the scan mode of {@link ScanSettings}.
 */
public enum ScanMode {
    LOW_POWER(ScanSettings.SCAN_MODE_LOW_POWER),
    BALANCED(ScanSettings.SCAN_MODE_BALANCED),
    LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY);

    /**
     * Holds the ScanSettings constant as is, so it can be handed straight to the scan mode
     * setting.
     */
    private final int scanSettingsMode;

    ScanMode(int scanSettingsMode) {
        this.scanSettingsMode = scanSettingsMode;
    }

    public int getScanSettingsMode() {
        return scanSettingsMode;
    }
}

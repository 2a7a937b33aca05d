package com.assaabloy.mobilekeys.api.ble;

/**
 * How strongly the RSSI of a reader is compensated on this device; the offset is added to each measured RSSI.
 */
public enum RssiSensitivity {
    /**
     * LOW takes 10 off each RSSI, so -70 becomes -80; HIGH adds 10.
     */
    LOW(-10),
    NORMAL(0),
    HIGH(10);

    private final int rssiOffset;

    RssiSensitivity(int rssiOffset) {
        this.rssiOffset = rssiOffset;
    }

    public int getRssiOffset() {
        return rssiOffset;
    }
}

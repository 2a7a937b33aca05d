package com.assaabloy.mobilekeys.api.ble;

/**
 * Which Bluetooth LE roles the SDK takes: scanning for readers (central), advertising to them (peripheral), or both.
 */
public enum BluetoothMode {
    /**
     * Callers read the two role flags of each constant directly.
     */
    DUAL(true, true),
    CENTRAL(true, false),
    PERIPHERAL(false, true);

    public final boolean central;
    public final boolean peripheral;

    BluetoothMode(boolean central, boolean peripheral) {
        this.central = central;
        this.peripheral = peripheral;
    }
}

package com.assaabloy.mobilekeys.api.ble;

/**
 * A Bluetooth LE device, known by its MAC address.
 */
public interface Device {
    String address();
}

package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;

import java.util.Set;

/**
 * What this device is verified to support: the opening types over Bluetooth LE, NFC, and the RSSI sensitivity
 * recommended for it.
 */
public interface DeviceEligibility {

    /**
     * Its offset is added to each measured RSSI to compensate for this device; see
     * RssiSensitivity.
     */
    RssiSensitivity recommendedRssiSensitivity();

    Set<OpeningType> verifiedBleOpeningTypes();

    boolean nfcVerified();

    boolean bleVerified();

    boolean supportsTap();

    boolean supportsTwistAndGo();

    boolean supportsSeamless();
}

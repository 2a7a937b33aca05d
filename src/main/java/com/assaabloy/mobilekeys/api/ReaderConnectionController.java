package com.assaabloy.mobilekeys.api;

import android.app.Notification;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.mobilekeys.api.network.NetworkParameters;

import java.util.List;

/**
 * Controls the connections to readers: BLE scanning, NFC card emulation and network readers.
 */
public interface ReaderConnectionController {

    ScanConfiguration getScanConfiguration();

    NfcParameters getNfcParameters();

    NetworkParameters getNetworkParameters();

    /**
     * Starts scanning for readers while the application is in the foreground.
     *
     * @throws com.assaabloy.mobilekeys.api.ble.ServiceNotInForegroundException if the scan configuration
     *                                                                         does not allow background scanning
     */
    void startScanning();

    /**
     * The notification is shown while scanning runs as a foreground service, which lets scanning
     * go on outside the foreground.
     */
    void startForegroundScanning(Notification notification);

    void stopScanning();

    boolean isScanning();

    void enableHce();

    void disableHce();

    void enableNetworkOpeningsViaNfc();

    void disableNetworkOpeningsViaNfc();

    int countReaders();

    List<Reader> listReaders();

    /**
     * The opening type says how the opening was triggered: proximity, motion or seamless.
     */
    void openReader(Reader reader, OpeningType openingType);

    void openNetworkReader(String regionUrl);
}

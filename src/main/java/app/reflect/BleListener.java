package app.reflect;

/**
 * Told how the phone's BLE advertising goes (peripheral mode).
 */
public interface BleListener {
    void onAdvertisingStarted();

    void onAdvertisingFailed();

    void onAdvertisingStopped();
}

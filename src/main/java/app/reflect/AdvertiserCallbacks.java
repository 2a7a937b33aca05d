package app.reflect;

/**
 * Told how the phone's BLE advertising goes (peripheral mode).
 */
public interface AdvertiserCallbacks {
    /**
     * BaseAdvertiserService calls this only on the change from not advertising to advertising.
     */
    void onAdvertisingStarted();

    void onAdvertisingFailed();

    /**
     * Called only when advertising was running.
     */
    void onAdvertisingStopped();
}

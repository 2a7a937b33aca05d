package app.reflect;

/**
 * Told when the beacon cache learns of a reader, sees it again, or drops it.
 */
public interface DeviceListener {
    void onDeviceCreated(ReaderHandle device);

    void onDeviceUpdated(ReaderHandle device);

    void onDeviceExpired(ReaderHandle device);
}

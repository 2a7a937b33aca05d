package app.reflect;

/**
 * Told by the scanning side when readers come and go, so that DUAL mode can switch advertising on and off.
 */
public interface NetworkHelper {
    /** The first reader was seen. */
    void onDevicesFound();

    /** The last reader expired. */
    void onAllDevicesGone();

    /** At least one reader in range asks for a connection. */
    void onConnectsFound();

    /** No reader in range asks for a connection any more. */
    void onConnectsGone();

    void onNetworkChanged();
}

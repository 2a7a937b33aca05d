package app.reflect;

/**
 * Told by the scanning side when readers come and go, so that DUAL mode can switch advertising on and off.
 * The beacon cache and the scanner call it under their own names, which lead to the same events.
 */
public interface NetworkHelper {
    void onNetworkConnected();

    void onNetworkDisconnected();

    void onNetworkAvailable();

    void onNetworkLost();

    void onNetworkChanged();

    /** The first reader was seen. */
    default void onDevicesFound() {
        onNetworkConnected();
    }

    /** The last reader expired. */
    default void onAllDevicesGone() {
        onNetworkDisconnected();
    }

    /** At least one reader in range asks for a connection. */
    default void onConnectsFound() {
        onNetworkAvailable();
    }

    /** No reader in range asks for a connection any more. */
    default void onConnectsGone() {
        onNetworkLost();
    }

    /** Scanning failed: the controllers resume. */
    default void onScanError() {
        onNetworkChanged();
    }

    /** Scanning saw nothing for too long: the controllers resume. */
    default void onScanTimeout() {
        onNetworkChanged();
    }
}

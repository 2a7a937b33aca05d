package app.reflect;

/**
 * The device state the MobileKeys instance waits on before it talks to a server: network availability.
 */
public interface DeviceInfo extends TransactionObserver {
}

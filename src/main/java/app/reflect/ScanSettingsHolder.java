package app.reflect;

/**
 * The BLE thread's scheduler as the reader session and timer classes name it; see {@link BleContextProvider}.
 */
public interface ScanSettingsHolder extends BleContextProvider {
}

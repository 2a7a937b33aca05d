package com.assaabloy.mobilekeys.api.ble.filter;

/**
 * Smooths the raw RSSI values of a reader's advertisements.
 */
public interface SignalFilter {

    /**
     * @param rawRssi the RSSI of the latest advertisement
     * @return the filtered RSSI
     */
    int filter(int rawRssi);
}

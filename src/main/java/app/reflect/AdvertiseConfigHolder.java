/*
 * Exposes the Bluetooth LE scan configuration: Bluetooth mode, vendor advertisement data keyed by
 * int, lock service code UUID pairs, RSSI sensitivity, scan mode and settings, a filter builder,
 * and two long timing values. BleScanner2's start task reads bluetoothMode() for its permission
 * check.
 */
package app.reflect;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.SparseArray;

import com.assaabloy.mobilekeys.api.ble.BluetoothMode;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

public interface AdvertiseConfigHolder {
   BluetoothMode bluetoothMode();

   SparseArray<byte[]> defaultAdvertisementVendorData();

   long scanCleanupInterval();

   Map<Integer, UuidPair> lockServiceCodeUuids();

   RssiSensitivity rssiSensitivity();

   ScanMode scanMode();

   ScanSettings scanSettings();

   ScanFilter.Builder scanFilterBuilder();

   long scanTimeout();
}

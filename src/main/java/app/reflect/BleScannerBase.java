/*
 * Runs the platform LE scan for the readers' service UUIDs and feeds each result into the base
 * scanner's handling. startScanning and stopScan pair through leScanner and the base class's
 * scanning flag: a start is skipped while the flag is set, and a stop calls the platform only when
 * both the kept scanner and the flag are present. Errors stop the scan and schedule a delayed
 * start, timeouts restart at once, and a network change resumes; readers arriving or leaving
 * change nothing.
 */
package app.reflect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.ArrayList;
import java.util.List;

/**
 * The Bluetooth LE scanner: scans for the service UUIDs of the configured reader types and hands each
 * advertisement to the {@link ScanListener} as a {@link ScanResponse}.
 */
public abstract class BleScannerBase extends BleScanner2 {
    private final ScanCallback leScanCallback = new LeScanCallback();
    private BluetoothLeScanner leScanner;

    public BleScannerBase(Context context, BleContextProvider scheduler, ScanListener listener, AdvertiseConfigHolder config) {
        super(context, scheduler, listener, config);
    }

    public void startScanning() {
        if (isAlreadyScanning()) {
            return;
        }
        BluetoothAdapter adapter = getBluetoothAdapter();
        // With no adapter or no LE scanner, as when Bluetooth is off, the flag stays unset, so a
        // later call can try again.
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        scanner.startScan(buildFilters(), buildSettings(scanConfig.scanMode().getScanSettingsMode()).build(), leScanCallback);
        // Kept so that stopScan stops this same scanner with the same callback.
        leScanner = scanner;
        setScanning(true);
    }

    public boolean isAlreadyScanning() {
        return super.isScanning();
    }

    public void restartScanning() {
        stopScan();
        startScanning();
    }

    public ScanSettings.Builder buildSettings(int type) {
        return new ScanSettings.Builder().setScanMode(type);
    }

    /**
     * One filter per configured reader type, on its service UUID.
     */
    List<ScanFilter> buildFilters() {
        List<ScanFilter> filters = new ArrayList<>();
        // The configuration's own filter builder supplies each filter, with only the service UUID
        // set here.
        for (UuidPair pair : scanConfig.lockServiceCodeUuids().values()) {
            filters.add(scanConfig.scanFilterBuilder().setServiceUuid(new ParcelUuid(pair.getServiceUuid())).build());
        }
        return filters;
    }

    @Override
    public boolean hasScanPermission() {
        return BleSupportHelper.hasBlePermission(context, scanConfig.bluetoothMode());
    }

    @Override
    public boolean canStartScan() {
        return isBleEnabled();
    }

    @Override
    public void onScanStarted() {
        startScanning();
    }

    @Override
    public boolean onScanStopped() {
        // Reports whether a scan was running before this stop.
        boolean wasScanning = isAlreadyScanning();
        stopScan();
        return wasScanning;
    }

    @Override
    public void stopScan() {
        if (leScanner != null && isAlreadyScanning()) {
            try {
                leScanner.stopScan(leScanCallback);
            } catch (IllegalStateException e) {
                // the adapter is already off
            }
        }
        // Cleared even when no platform stop was made, so the next startScanning is not skipped.
        leScanner = null;
        setScanning(false);
    }

    @Override
    public void onScanError() {
        // The failed scan is torn down first, so the scanning flag cannot block the delayed start.
        stopScan();
        startScanDelayed();
    }

    @Override
    public void onScanTimeout() {
        restartScanning();
    }

    // Readers coming and going leave the scanner as it is; only a change resumes it.
    @Override
    public void onDevicesFound() {
    }

    @Override
    public void onAllDevicesGone() {
    }

    @Override
    public void onConnectsFound() {
    }

    @Override
    public void onConnectsGone() {
    }

    @Override
    public void onNetworkChanged() {
        resumeScan();
    }

    static ScanResponse toScanResponse(ScanResult result) {
        // An advertisement without a scan record gives null manufacturer data; the time stamp is
        // the phone's wall clock at delivery.
        SparseArray<byte[]> vendorData = result.getScanRecord() != null
                ? result.getScanRecord().getManufacturerSpecificData() : null;
        return new ScanResponse(result.getDevice().getAddress(), result.getRssi(), System.currentTimeMillis(), vendorData);
    }

    private final class LeScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results that arrive after stopScan has cleared the flag are dropped.
            if (isScanning()) {
                handleResponse(toScanResponse(result));
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results go through the same check one by one.
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            onScanError();
        }
    }
}

/*
 * Adds an idle watchdog to BleScannerBase. Starting a scan or checking scan permission cancels the
 * watchdog, and each isScanning query re-arms it. When the watchdog reports back through onResult,
 * a stopped scan is restarted if allowed. Scan settings are tightened to aggressive matching with
 * one callback per match.
 */
package app.reflect;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(24)
public class BleScanSession extends BleScannerBase implements ResultListener<Object> {
    private static final Logger logger = LoggerFactory.getLogger(BleScanSession.class);

    private static final int SCAN_TIMEOUT_MS = 60 * 1000;

    private final DelayedTask<Object> watchdog;

    public BleScanSession(Context context, BleContextProvider provider,
                          ScanListener listener, AdvertiseConfigHolder settings) {
        super(context, provider, listener, settings);

        // The watchdog waits SCAN_TIMEOUT_MS, which is 60 × 1000 = 60000 ms, and reports to this
        // object as its ResultListener.
        this.watchdog = new DelayedTask<>(provider, this, SCAN_TIMEOUT_MS);
    }

    @Override
    public void startScanning() {
        watchdog.cancel();
        super.startScanning();
    }

    @Override
    public boolean hasScanPermission() throws SecurityException {
        watchdog.cancel();
        return super.hasScanPermission();
    }

    @Override
    public boolean isScanning() {
        // Pushes the watchdog timeout back
        watchdog.scheduleDefault();
        return super.isScanning();
    }

    @Override
    public void onResult(Object param) {
        // Restarts only when no scan is running and canStartScan allows it, so a live scan is
        // never interrupted.
        if (!isAlreadyScanning() && canStartScan()) {
            restartScanning();
        }
    }

    @Override
    public ScanSettings.Builder buildSettings(int type) {
        ScanSettings.Builder builder = super.buildSettings(type);
        builder = builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        builder = builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        return builder;
    }
}

/*
 * Defers a session's start and stop work to a BleContextProvider scheduler. Starting posts the
 * subclass's isReadyToStart check. Stopping cancels any pending start and posts isStopRequired,
 * and restart does both in that order. No start is scheduled while Bluetooth LE is off, but the
 * stop task is always posted.
 */
package app.reflect;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for BLE sessions that schedules its start and stop tasks through a scheduler.
 */
public abstract class BleSessionBase {
    private static final Logger logger = LoggerFactory.getLogger(BleSessionBase.class);

    private final BleContextProvider scheduler;
    private final Context context;
    private final AdvertiserCallbacks listener;
    private final AdvertiseConfig config;
    private final Runnable startTask;
    private final Runnable stopTask;

    public BleSessionBase(BleContextProvider scheduler, Context context,
                          AdvertiserCallbacks listener, AdvertiseConfig settingsHolder) {
        this.scheduler = scheduler;
        this.context = context;
        this.listener = listener;
        this.config = settingsHolder;
        // Both tasks are built once and kept, so that cancel(startTask) receives the same Runnable
        // instance that schedule received. The boolean results of the abstract checks are dropped
        // by the Runnable.
        this.startTask = this::isReadyToStart;
        this.stopTask = this::isStopRequired;
    }

    public abstract boolean isReadyToStart();

    public abstract boolean isStopRequired();

    public abstract void setActive(boolean value);

    public abstract boolean matchesData(String deviceAddress, byte[] manScanData);

    public void scheduleStart() {
        // With BLE disabled the call returns and nothing is queued, so start and restart then do
        // no start work.
        if (!BleSupportHelper.isBleEnabled(context)) {
            return;
        }

        scheduler.schedule(startTask, 0L);
    }

    public void cancelCallbacks() {
        scheduler.cancel(startTask);
        scheduler.schedule(stopTask, 0L);
    }

    public void start() {
        scheduleStart();
    }

    public void stop() {
        cancelCallbacks();
    }

    public void restart() {
        // The start task is cancelled and the stop task posted before the new start is posted, so
        // the stop is queued ahead of the restart.
        cancelCallbacks();
        scheduleStart();
    }

    public BleContextProvider getScheduler() {
        return scheduler;
    }

    public AdvertiserCallbacks getListener() {
        return listener;
    }

    public Context getContext() {
        return context;
    }

    public AdvertiseConfig getConfig() {
        return config;
    }

    public BluetoothManager getBluetoothManager() {
        // Looks the service up on every call. The cast throws ClassCastException if the returned
        // object is not a BluetoothManager, and a null result is returned as is.
        return (BluetoothManager) context.getSystemService(StringDecoder.decodeTriple("",
                (char) (GammaKey.value() ^ 0x4cdef90f),
                (char) (DeltaKey.value() ^ 0xba093ee7),
                (char) (BetaKey.value() ^ 0x980404ca)));
    }
}

/*
 * Drives a Bluetooth LE scan as two reusable tasks posted on a scheduler, and leaves the actual
 * scanning to subclasses through abstract hooks. When scan permission is held, the start task asks
 * canStartScan() and reports onSuccess() once that succeeds. Otherwise it reposts itself after 1
 * s, or after 10 s when BLE permission for the configured mode is missing. The finish task calls
 * onScanStopped(), clears the enabled flag and reports onFailure(). Bluetooth state callbacks feed
 * the same paths: turning on posts a delayed start, and turning off cancels any pending start and
 * posts the finish task; registerReceiver() must be called for these callbacks to arrive.
 */
package app.reflect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BleScanner2 implements BluetoothStateChangeReceiver.BluetoothStateChangedListener, NetworkHelper {

    private static final Logger LOG = LoggerFactory.getLogger(BleScanner2.class);
    /**
     * Delay in milliseconds as passed to the scheduler, used for the normal retry and for the
     * first start after Bluetooth comes on; the missing-permission retry uses 10000 instead.
     */
    public static final long SCAN_DELAY_MS = 1000L;
    private final BluetoothStateChangeReceiver stateReceiver;
    public final AdvertiseConfigHolder scanConfig;
    public final Context context;
    public final Runnable scanFinishTask;
    public final Runnable scanStartTask;
    public final BleContextProvider scheduler;
    private final ScanListener scanCallback;
    /**
     * Written through setBluetoothEnabled: the start task passes canStartScan()'s result and the
     * finish task passes false. It is read by isEnabled() and by the start task's success check.
     */
    private boolean bluetoothEnabled;
    /**
     * Changed only through setScanning; resumeScan() reads it to decide whether to post an
     * immediate start.
     */
    private boolean scanning;

    public BleScanner2(Context context, BleContextProvider scheduler, ScanListener listener, AdvertiseConfigHolder config) {
        this.bluetoothEnabled = false;
        this.scanning = false;
        this.context = context;
        this.scheduler = scheduler;
        this.scanConfig = config;
        this.scanCallback = listener;
        // Each task is created once and reused, so cancel() and schedule() always refer to the
        // same Runnable instances.
        this.scanStartTask = new BleScanner2.ScanStartTask();
        this.scanFinishTask = new BleScanner2.ScanFinishTask();
        // Passing this makes the scanner the receiver's state listener; the receiver is not
        // registered until registerReceiver() is called.
        this.stateReceiver = new BluetoothStateChangeReceiver(this, context);
    }

    public static Logger getLogger() {
        return LOG;
    }

    /**
     * These static accessors let the inner tasks reach private state; setBluetoothEnabled returns
     * its argument so it can be used inline.
     */
    public static boolean setBluetoothEnabled(BleScanner2 owner, boolean enabled) {
        owner.bluetoothEnabled = enabled;
        return enabled;
    }

    public static boolean isBluetoothEnabled(BleScanner2 owner) {
        return owner.bluetoothEnabled;
    }

    public static ScanListener getScanCallback(BleScanner2 owner) {
        return owner.scanCallback;
    }

    public void registerReceiver()
    {
        this.stateReceiver.register();
    }

    public abstract void onScanError();

    public abstract void onScanTimeout();

    /**
     * The finish task is always posted through registerScanTasks(), and an immediate start is
     * added only when scanning is false, so an active scan is stopped but not restarted here.
     */
    public void resumeScan() {
        this.registerScanTasks();
        if (!this.scanning) {
            this.scheduleScan(0);
        }
    }

    public abstract void onScanStarted();

    public void startScanImmediately() {
        this.scheduleScan(0);
    }

    public void startScanDelayed() {
        this.scheduleScan(SCAN_DELAY_MS);
    }

    // Removes the pending start task and hands the finish task to the scheduler.
    public void registerScanTasks() {
        this.scheduler.cancel(this.scanStartTask);
        this.scheduler.schedule(this.scanFinishTask, 0L);
    }

    public boolean isEnabled() {
        return this.bluetoothEnabled;
    }

    /**
     * Stops the scan before unregistering, and then calls onScanStopped() directly rather than
     * through the finish task, so listeners get no onFailure() here.
     */
    public final void shutdown() {
        this.stopScan();
        this.stateReceiver.unRegister();
        this.onScanStopped();
    }

    public abstract boolean onScanStopped();

    public boolean isScanning() {
        return this.scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    /**
     * Leaves the state receiver unregistered, so Bluetooth on/off callbacks stop until
     * registerReceiver() is called again.
     */
    public final void restartScan() {
        this.onScanStarted();
        this.stateReceiver.unRegister();
        this.onScanStopped();
    }

    public final void scheduleScan(long delayMillis) {
        this.scheduler.schedule(this.scanStartTask, delayMillis);
    }

    public boolean isBleEnabled() {
        return BleSupportHelper.isBleEnabled(this.context);
    }

    /**
     * Both SplitMixRandom.nextInt() calls return the same cached value, so the second and third
     * characters share one key XORed with different constants; getSystemService must return a
     * BluetoothManager for the cast to succeed.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        // The system service name is decoded at runtime.
        return ((BluetoothManager) this.context.getSystemService(StringDecoder.decodeStringB("",
                (char) (XorShiftRandom.nextInt() ^ 0xaa9955a1),
                (char) (SplitMixRandom.nextInt() ^ 0x980404fc),
                (char) (SplitMixRandom.nextInt() ^ 0x980404cf)))).getAdapter();
    }

    /**
     * Waits SCAN_DELAY_MS before the first start attempt after Bluetooth comes on.
     */
    @Override
    public void onBluetoothEnabled() {
        this.scheduleScan(SCAN_DELAY_MS);
    }

    /**
     * Treats Bluetooth turning off as a stop: the pending start is cancelled, the finish task is
     * posted, and the listener is told onFailure().
     */
    @Override
    public void onBluetoothDisabled() {
        this.registerScanTasks();
    }

    public abstract boolean hasScanPermission();

    public abstract boolean canStartScan();

    public abstract void stopScan();

    /**
     * Passes scan responses straight to the listener, with no filtering or change of state.
     */
    public void handleResponse(ScanResponse response) {
        this.scanCallback.onResponse(response);
    }

    private final class ScanStartTask implements Runnable
    {
        public final BleScanner2 owner;

        private ScanStartTask()
        {
            this.owner = BleScanner2.this;
        }

        @Override
        public void run()
        {
            // Without scan permission the flag is not updated, so a value left true by an earlier
            // run still reports success below.
            if (this.owner.hasScanPermission())
            {
                BleScanner2.getLogger();
                BleScanner2.setBluetoothEnabled(this.owner, this.owner.canStartScan());
            }

            // Success ends the retry loop; each other branch reposts this same task, so attempts
            // repeat until canStartScan() returns true.
            if (BleScanner2.isBluetoothEnabled(this.owner))
            {
                BleScanner2.getScanCallback(this.owner).onSuccess();
                return;
            } else if (!BleSupportHelper.hasBlePermission(this.owner.context, this.owner.scanConfig.bluetoothMode()))
            {
                BleScanner2.getLogger();
                this.owner.scheduleScan(10000L);
                return;
            } else
            {
                BleScanner2.getLogger();
                this.owner.scheduleScan(BleScanner2.SCAN_DELAY_MS);
                return;
            }
        }
    }

    private final class ScanFinishTask implements Runnable {
        public final BleScanner2 scanner;
        private ScanFinishTask() {
            this.scanner = BleScanner2.this;
        }

        @Override
        public void run() {
            try {
                // An exception from onScanStopped() is caught, so the flag is still cleared and
                // onFailure() still fires.
                scanner.onScanStopped();
            } catch (Exception e) {
                BleScanner2.getLogger();
            }
            BleScanner2.setBluetoothEnabled(scanner, false);
            BleScanner2.getScanCallback(scanner).onFailure();
        }
    }

}

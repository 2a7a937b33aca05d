package app.reflect

import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * Base of the BLE advertiser (peripheral mode): the configuration, the Bluetooth manager, and the advertising
 * state reported to the [AdvertiserCallbacks]: [start] starts the advertising and [stop] stops it.
 */
abstract class BaseAdvertiserService(
        bleContexts: BleContextProvider,
        context: Context,
        val config: AdvertiseConfig,
        configHolder: AdvertiseConfigHolder,
        private val callbacks: AdvertiserCallbacks
) {
    val bluetoothManagerContext: Context = context

    val bluetoothManager: BluetoothManager
        get() = bluetoothManagerContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /** True while advertising runs: from the first started advertisement until it is stopped. */
    var isAdvertising: Boolean = false
        private set

    abstract fun start(): Boolean

    abstract fun stop(): Boolean

    abstract fun isBluetoothEnabled(): Boolean

    /** Stops the advertising and starts it again. */
    fun refresh() {
        // Stop comes first; it reports stopped only if advertising was running.
        stop()
        start()
    }

    fun stopAdvertisingBase() {
        // Reports stopped once per run, however many stops follow.
        if (isAdvertising) {
            isAdvertising = false
            callbacks.onAdvertisingStopped()
        }
    }

    fun stopExtendedBase() {
        stopAdvertisingBase()
    }

    fun onLegacyStarted() {
        onAdvertisingStarted()
    }

    fun onLegacyFailed() {
        // A failure leaves isAdvertising as it was; only a stop clears it.
        callbacks.onAdvertisingFailed()
    }

    fun onExtendedStarted() {
        onAdvertisingStarted()
    }

    fun onExtendedFailed() {
        callbacks.onAdvertisingFailed()
    }

    private fun onAdvertisingStarted() {
        // Legacy and extended starts both land here; a second start in the same run reports
        // nothing.
        if (!isAdvertising) {
            isAdvertising = true
            callbacks.onAdvertisingStarted()
        }
    }
}

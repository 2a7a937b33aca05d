package app.reflect

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

/** Makes the BLE scanner of the central side. */
class ModeScanner {
    /**
     * Builds a new BleScanSession on every call; nothing is cached.
     */
    fun create(context: Context, scheduler: BleContextProvider, listener: ScanListener,
               configuration: ScanConfiguration): BleScanner2 = BleScanSession(context, scheduler, listener, configuration)
}

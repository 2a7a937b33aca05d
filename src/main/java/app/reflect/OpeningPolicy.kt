/*
 * Decides whether an opening should go ahead over BLE or be handled by a network action instead.
 * BLE_ONLY always returns true. In other modes, the reader's network support, device connectivity
 * and the trigger's network condition choose between three outcomes: running doOpenNetworkAction,
 * running doNotOpenNetworkAction, or returning true for BLE. A false result means the caller
 * should not open over BLE.
 */
package app.reflect

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.NetworkTriggerHelper
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.internal.DoNotOpenNetworkAction
import com.assaabloy.mobilekeys.api.ble.internal.DoOpenNetworkAction
import kotlin.jvm.JvmStatic

object OpeningPolicy {
    @JvmStatic
    fun shouldOpen(
        context: Context?,
        openingTrigger: OpeningTrigger,
        openingType: OpeningType,
        reader: Reader,
        doOpenNetworkAction: DoOpenNetworkAction,
        doNotOpenNetworkAction: DoNotOpenNetworkAction?
    ): Boolean {
        if (openingTrigger.connectionMode == OpeningTrigger.ConnectionMode.BLE_ONLY) {
            return true
        } else {
            // With a null Context, connectivity is not checked and is treated as available.
            val networkAvailable = context?.let { NetworkTriggerHelper.isNetworkAvailable(it) }
                ?: true

            if (reader.isNetworkSupported && networkAvailable) {
                if (openingTrigger.networkCondition == null || openingTrigger.networkCondition.shoudlUseNetwork(
                        reader
                    )
                ) {
                    // The fallback flag is true only if the trigger allows a BLE fallback and the
                    // mode is not NETWORK_ONLY. In NETWORK_ONLY mode it is always false.
                    doOpenNetworkAction.run(
                        reader,
                        openingType,
                        openingTrigger.failedNetworkShouldFallbackToBle()
                                && openingTrigger.connectionMode != OpeningTrigger.ConnectionMode.NETWORK_ONLY
                    )
                    return false
                }

                // The network was possible but the condition declined it. NETWORK_ONLY has no BLE
                // path, so it refuses here, while other modes fall through to return true.
                if (openingTrigger.connectionMode == OpeningTrigger.ConnectionMode.NETWORK_ONLY) {
                    doNotOpenNetworkAction?.run()
                    return false
                }
            } else if (openingTrigger.connectionMode == OpeningTrigger.ConnectionMode.NETWORK_ONLY) {
                doNotOpenNetworkAction?.run()
                return false
            }

        }

        return true
    }
}

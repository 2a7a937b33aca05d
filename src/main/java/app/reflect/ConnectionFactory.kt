/*
 * Builds the advertiser service for the BLE opening flow. On API level 21 (LOLLIPOP) and above, it
 * returns an AdvertiserService built from all five arguments unchanged. Below that level it never
 * returns and always throws, so callers get either a service or an exception.
 */
package app.reflect

import android.content.Context
import android.os.Build
import kotlin.jvm.JvmStatic

class ConnectionFactory {
    companion object {
        @JvmStatic
        fun create(
            context: Context,
            bleContextProvider: BleContextProvider,
            advertiseData: AdvertiseConfig,
            advertiseDataHolder: AdvertiseConfigHolder,
            advertiserCallbacks: AdvertiserCallbacks
        ): BaseAdvertiserService {
            // The check uses the level of the device the code is running on, not the build target.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                AdvertiserService(
                    context,
                    bleContextProvider,
                    advertiseData,
                    advertiseDataHolder,
                    advertiserCallbacks
                )
            else {
                // Look up the VERSION_CODES constant name of the running SDK level for the error message
                val targetedSdkVersion =
                    (Build.VERSION_CODES::class.java.fields.firstOrNull { it.getInt(null) == Build.VERSION.SDK_INT }
                        ?: throw NoSuchElementException(
                            StringCipher.decodeWithThreeKeys(
                                "",
                                (KeySupplier.key() xor 0x4cdef998).toChar(),
                                (KeyProvider.key() xor 0x98040499.toInt()).toChar(),
                                (KeySource.key() xor 0xba093ebf.toInt()).toChar()
                            )
                        )).name

                // Every pre-LOLLIPOP device reaches this line. The message is a decoded prefix
                // followed by the matching VERSION_CODES field name, so level 19 yields KITKAT. If
                // no constant equals the level, the NoSuchElementException above is thrown
                // instead.
                throw IllegalStateException(
                    StringCipher.decodeWithTwoKeys(
                        "",
                        (KeyProvider.key() xor 0x98040454.toInt()).toChar(),
                        (KeyHolder.key() xor 0xaa99551d.toInt()).toChar()
                    ) + targetedSdkVersion
                )
            }
        }
    }
}

package app.reflect

import android.content.Context

/** The screen check of the HCE service: whether the device is interactive (screen on). */
object SdkVersionChecker {
    @JvmStatic
    fun isDeviceInteractive(context: Context): Boolean = DeviceCapabilities.isDeviceInteractive(context)
}

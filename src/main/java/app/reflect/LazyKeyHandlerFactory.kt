package app.reflect

import android.os.Build

object LazyKeyHandlerFactory: () -> BleCallback {
    override fun invoke(): BleCallback {
        return if (Build.VERSION.SDK_INT >= 29) {
            TimedKeyReceiver()
        } else {
            LegacyKeyHandler()
        }
    }
}

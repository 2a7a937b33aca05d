/*
 * Picks the BroadcastSender by platform level: TimedKeyReceiver on Android Q (API 29) and later,
 * LegacyKeyHandler below.
 */
package app.reflect

import android.os.Build

object LazyKeyHandlerFactory: () -> BroadcastSender {
    override fun invoke(): BroadcastSender {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TimedKeyReceiver()
        } else {
            LegacyKeyHandler()
        }
    }
}

/*
 * Supplies a new Handler bound to the main thread's Looper on every call.
 */
package app.reflect

import android.os.Handler
import android.os.Looper

object MainHandlerProvider : () -> Handler {
    override fun invoke(): Handler {
        return Handler(Looper.getMainLooper())
    }
}

/*
 * Makes a HandlerProvider whose Handler runs posted work on the context's main looper.
 */
package app.reflect

import android.content.Context
import android.os.Handler

object NetworkInfoProvider {
    @JvmStatic
    fun create(context: Context): HandlerProvider = TransactionHandlerImpl(Handler(context.mainLooper))
}

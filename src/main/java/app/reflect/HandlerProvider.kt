package app.reflect

import android.content.Context
import android.os.Handler

/** Gives the Handler that network-reader session events are posted on. */
typealias HandlerProvider = HandlerBase

object NetworkInfoProvider {
    @JvmStatic
    fun create(context: Context): HandlerProvider = TransactionHandlerImpl(Handler(context.mainLooper))
}

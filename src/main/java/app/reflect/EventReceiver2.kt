/*
 * Hands each event that arrives through onEvent to the callback together with the stored listener.
 * registerReceiver stores the listener and adds this receiver to the shared controller for
 * eventClass, and unregisterReceiver undoes both steps.
 */
package app.reflect

import android.content.Context
import com.assaabloy.mobilekeys.api.EventReceiver

/** Forwards events of [eventClass] from the [ConnectionController] to the registered listener. */
open class EventReceiver2<ListenerType>(
    context: Context,
    private val eventClass: Class<*>,
    private val callback: EventReceivedCallback<ListenerType>
) : EventReceiver {
    private val controller: ConnectionController =
        ConnectionController.getInstance(context.applicationContext)
    /**
     * Null before registerReceiver and after unregisterReceiver, so any event that arrives then is
     * dropped and the callback is not called.
     */
    private var listener: ListenerType? = null

    override fun onEvent(event: Any) {
        listener?.let {
            callback.eventReceived(it, event)
        }
    }

    open fun registerReceiver(listener: ListenerType) {
        this.listener = listener
        controller.addReceiver(this, eventClass)
    }

    open fun unregisterReceiver() {
        listener = null
        controller.removeReceiver(this, eventClass)
    }

    interface EventReceivedCallback<ListenerType> {
        fun eventReceived(listener: ListenerType, event: Any)
    }
}

package app.reflect

import android.content.Context
import com.assaabloy.mobilekeys.api.EventReceiver
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The process-wide event bus: receivers register for an event class and get each event of that class posted.
 * Reader sessions post their events here; apps receive them through
 * EventReceiver2-based callbacks.
 */
open class ConnectionController protected constructor() {
    /**
     * A receiver may appear once for each event class it registered for.
     */
    private val receivers = CopyOnWriteArrayList<Pair<EventReceiver, Class<*>>>()

    fun addReceiver(receiver: EventReceiver, eventClass: Class<*>) {
        // Registering the same receiver and class pair twice keeps one entry.
        receivers.addIfAbsent(receiver to eventClass)
    }

    fun removeReceiver(receiver: EventReceiver, eventClass: Class<*>) {
        receivers.remove(receiver to eventClass)
    }

    /** Delivers [event] to every receiver registered for its class. */
    open fun post(event: Any?) {
        if (event == null) {
            return
        }
        // isInstance also matches subclasses. A receiver registered for two classes an event
        // belongs to gets it twice. A receiver added during delivery misses the current event.
        receivers.filter { it.second.isInstance(event) }.forEach { it.first.onEvent(event) }
    }

    companion object {
        internal val instance = ConnectionController()

        /**
         * The context is ignored, and every caller gets the single process-wide instance.
         */
        @JvmStatic
        fun getInstance(context: Context): ConnectionController = instance

        /** The bus for holders of no Context (KeyManager's events). */
        @JvmStatic
        fun getInstance(): ConnectionController = instance
    }
}

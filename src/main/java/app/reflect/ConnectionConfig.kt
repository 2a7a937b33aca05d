package app.reflect

/** How a GATT connection to a reader is set up: the connection priority and when to request it. */
class ConnectionConfig(val connectionPriority: Int) {

    /** When the connection priority is requested: right after connectGatt, or once connected. */
    enum class ReaderEventSource {
        ON_CONNECT,
        ON_CONNECTED
    }
}

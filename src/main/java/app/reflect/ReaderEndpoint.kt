/*
 * Builds NetworkConnectionEvents for one network-reader session, tagged with the session label.
 * The session calls the getters to get its opened, closed and status-word events. Posting through
 * the event bus returned here moves each event onto the provider's handler before it reaches the
 * shared ConnectionController.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Listener of one network-reader session. It gives the session's [NetworkConnectionEvent]s, identified by [label],
 * and posts them to the event bus on the provider's handler.
 */
class ReaderEndpoint(
    private val label: String,
    private val handlerProvider: HandlerProvider
) : SessionListener {
    private val logger: Logger = LoggerFactory.getLogger(ReaderEndpoint::class.java)

    /**
     * Only post is overridden. Each event is re-posted to instance from inside the handler's
     * Runnable, so the shared bus sees it on the handler's thread, not the caller's.
     */
    private val sessionManager = object : ConnectionController() {
        override fun post(event: Any?) {
            handlerProvider.handler.post { instance.post(event) }
        }
    }

    override fun getEventBus(): ConnectionController = sessionManager

    override fun getLogger(): Logger = logger

    override fun getDescription(): String = label

    /**
     * Opened and closed events carry INFO_NO_INFO. Only handleStatusWord produces a detailed info
     * type.
     */
    override fun getOpenedEvent(): Any? =
        NetworkConnectionEvent(ReaderConnectionEventType.OPENED, label, ReaderConnectionInfoType.INFO_NO_INFO)

    override fun getClosedEvent(): Any? =
        NetworkConnectionEvent(ReaderConnectionEventType.CLOSED, label, ReaderConnectionInfoType.INFO_NO_INFO)

    /**
     * The info type comes from ReaderConnectionInfoType.fromStatusWord, wrapped in an INFO event
     * with this session's label.
     */
    override fun handleStatusWord(statusWord: StatusWord): Any? =
        NetworkConnectionEvent(ReaderConnectionEventType.INFO, label, ReaderConnectionInfoType.fromStatusWord(statusWord))

    override fun dispatch(apduResponse: ApduResponse) {
        // Nothing is posted to the bus for a response. It is only handed to its own track().
        apduResponse.track()
    }
}

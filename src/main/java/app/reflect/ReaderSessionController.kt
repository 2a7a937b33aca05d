/*
 * Implements ReaderSession by passing each command through a lazily created ReaderChannel. Any
 * error status word or exception is handed to the listener, and the listener decides whether an
 * event is posted on its event bus. Construction builds an ApduResponse from the MobileKeys error
 * listener and may post an opened event. Closing shuts the channel before dispatching and posting
 * the closed event.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord

/**
 * Implements the ReaderSession interface by manually coordinating the ReaderChannel.
 */
class ReaderSessionController(
    factory: MobileKeys,
    sessionListener: SessionListener,
    private val channel: SessionChannel
) : ReaderSession {

    private val mobileKeys: MobileKeys = factory
    private val listener: SessionListener = sessionListener

    /**
     * Created and initialized on first access, so calling close or isSessionOpen before any
     * exchange also creates and initializes the channel.
     */
    private val adapter: ReaderChannel by lazy { ReaderChannel(mobileKeys, channel).apply { initialize() } }
    private val reporter: ApduResponse

    init {
        // Construction fails with ClassCastException unless the factory is a KeyCommandProcessor.
        val errListener = (mobileKeys as KeyCommandProcessor).errorListener
        reporter = ApduResponse(errListener)
        
        val current = listener.openedEvent
        if (current != null) {
            // Timing starts only when the listener has an opened event to post.
            reporter.startTiming()
            listener.eventBus.post(current)
        }
    }
 
    override fun process(command: ApduCommand): ApduResult {
        return exchange(command.toBytes())
    }

    fun exchange(command: ByteArray): ApduResult {
        return try {
            val response = adapter.exchange(command)
            // Response data is returned even when the status word is an error; the listener only
            // decides whether an event is posted.
            if (response.statusWord != StatusWord.NO_ERROR) {
                val next = listener.handleStatusWord(response.statusWord)
                if (next != null) {
                    listener.eventBus.post(next)
                }
            }
            ApduResult(response.data)
        } catch (e: Exception) {
            // Any exception other than ApduException leaves this null.
            val statusWord = (e as? ApduException)?.statusWord
            // Without a known status word the reader gets FILE_NOT_FOUND and the listener UNKNOWN
            val responseBytes = (statusWord ?: StatusWord.FILE_NOT_FOUND).toBytes()
            listener.logger
            val next = listener.handleStatusWord(statusWord ?: StatusWord.UNKNOWN)
            if (next != null) {
                listener.eventBus.post(next)
            }
            ApduResult(responseBytes)
        }
    }

    override fun close() {
        listener.logger
        adapter.close()
        val next = listener.closedEvent
        if (next != null) {
            // The ApduResponse is dispatched only when a closed event exists, and before that
            // event is posted.
            listener.dispatch(reporter)
            listener.eventBus.post(next)
        }
    }

    override fun isSessionOpen(): Boolean = adapter.isSessionOpen()
}

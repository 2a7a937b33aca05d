package app.reflect

import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger

interface SessionListener {
    val logger: Logger

    val connectionController: ConnectionController

    fun onStart(): Any?

    fun onStop(): Any?

    /** Returns `null` unless an implementation handles [word]. */
    fun onStatusWord(word: StatusWord): Any? = null

    fun onEvent(event: SessionEvent)

    val tag: String
}

/*
 * Relays APDU commands read from a SeosResource through a ReaderSessionController and writes each
 * response back to the resource. exchangeApdus tracks both in a ResourceScope, opens the resource,
 * then loops read, process, write; a SeosResourceException becomes an error callback plus a posted
 * status event.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.seos.access.apdu.StatusWord

object SeosSessions {

    /**
     * Builds a fresh controller on every call, so no state carries between sessions.
     */
    fun createSession(seos: MobileKeys, sl: SessionListener, channel: SessionChannel): ReaderSessionController {
        return ReaderSessionController(
            factory = seos,
            sessionListener = sl,
            channel = channel
        )
    }

    fun exchangeApdus(
        seos: MobileKeys,
        sl: SessionListener,
        session: SeosResource,
        channel: SessionChannel
    ): Boolean {
        // Both the resource and the reader session are closed when the scope closes
        return ResourceScope().use { scope ->
            scope.track(session)

            val rs = scope.track(createSession(seos, sl, channel))
            try {
                // Opening sits inside the try so its failure also reaches the error path.
                session.open()

                // Answer every command read from the resource until it returns null
                var nextApduCommand = session.read()

                while (nextApduCommand != null) {
                    val response = rs.process(nextApduCommand)
                    session.write(response)

                    nextApduCommand = session.read()
                }
                return@use true
            } catch (e: SeosResourceException) {
                sl.onError()
                // A null status from the listener means no event is posted.
                val status = sl.handleStatusWord(StatusWord.UNKNOWN)
                status?.let { sl.getEventBus().post(it) }
            }
            // Reached only after a caught SeosResourceException; other exceptions propagate.
            return@use false
        }
    }
}

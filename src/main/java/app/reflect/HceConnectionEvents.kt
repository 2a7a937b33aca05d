/*
 * Builds HCE reader connection events for the opened, closed and info cases, each with a new
 * HceConnectionHandler; -1 fills the completion code when the event is not a close.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent

/**
 * As a getter, each read creates a new event rather than sharing one instance.
 */
val openEvent: HceConnectionEvent
    get() = HceConnectionEvent(
        HceConnectionHandler(),
        ReaderConnectionEventType.OPENED,
        -1,
        ReaderConnectionInfoType.INFO_NO_INFO
    )

fun getCloseEvent(completionCode: Int): HceConnectionEvent =
    HceConnectionEvent(
        HceConnectionHandler(),
        ReaderConnectionEventType.CLOSED,
        completionCode,
        ReaderConnectionInfoType.INFO_NO_INFO
    )

fun getInfoEvent(info: ReaderConnectionInfoType): HceConnectionEvent =
    HceConnectionEvent(
        HceConnectionHandler(),
        ReaderConnectionEventType.INFO,
        -1,
        info
    )

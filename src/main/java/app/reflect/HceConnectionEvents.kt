package app.reflect

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent

val openEvent: HceConnectionEvent
    get() = HceConnectionEvent(
        HceConnectionHandler(),
        ReaderConnectionEventType.OPENED,
        -1,
        ReaderConnectionInfoType.INFO_NO_INFO
    )

fun getCloseEvent(completionEvent: Int): HceConnectionEvent =
    HceConnectionEvent(
        HceConnectionHandler(),
        ReaderConnectionEventType.CLOSED,
        completionEvent,
        ReaderConnectionInfoType.INFO_NO_INFO
    )

fun getInfoEvent(mobileKeysEvent: ReaderConnectionInfoType): HceConnectionEvent =
    HceConnectionEvent(
        HceConnectionHandler(),
        ReaderConnectionEventType.INFO,
        -1,
        mobileKeysEvent
    )

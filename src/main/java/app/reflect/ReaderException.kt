package app.reflect

import com.assaabloy.seos.access.apdu.StatusWord

/** A failed APDU exchange, with the status word to answer the reader with, when one is known. */
open class ApduException(message: String?, cause: Throwable?, val statusWord: StatusWord?) : RuntimeException(message, cause)

/**
 * A failed exchange with a reader: over the secure element (with a status word) or over GATT ([retry]: whether
 * the connection may be tried again).
 */
class ReaderException private constructor(
    message: String?,
    cause: Throwable?,
    statusWord: StatusWord?,
    val retry: Boolean
) : ApduException(message, cause, statusWord) {
    constructor(message: String) : this(message, null, null, false)
    constructor(message: String, retry: Boolean) : this(message, null, null, retry)
    constructor(message: String, statusWord: StatusWord) : this(message, null, statusWord, false)
    constructor(message: String, cause: Throwable, statusWord: StatusWord) : this(message, cause, statusWord, false)
}

/** The secure channel to the reader failed. */
class SecureChannelException(message: String?) : RuntimeException(message)

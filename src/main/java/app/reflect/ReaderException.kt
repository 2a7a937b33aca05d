package app.reflect

import com.assaabloy.seos.access.apdu.StatusWord

/** A failed APDU exchange, with the status word to answer the reader with, when one is known. */
open class ApduException(message: String?, cause: Throwable?, val statusWord: StatusWord?) : RuntimeException(message, cause)

/** A failed exchange with a reader: over the secure element (with a status word) or over GATT. */
class ReaderException(message: String?, cause: Throwable?, statusWord: StatusWord?) :
    ApduException(message, cause, statusWord) {
    /**
     * No cause and no status word: the reader is answered without a known status word.
     */
    constructor(message: String) : this(message, null, null)
    constructor(message: String, retry: Boolean) : this(message, null, null)
    /**
     * Keeps the status word so the reader can be answered with it.
     */
    constructor(message: String, statusWord: StatusWord) : this(message, null, statusWord)
}

/** The secure channel to the reader failed. */
class SecureChannelException(message: String?) : RuntimeException(message)

package app.reflect

/**
 * The channel a reader session runs over. The callers name it SessionState2, SessionState, ApduProcessor,
 * ReaderSessionMode and SessionConstants.
 */
enum class SessionChannel {
    NFC,
    NETWORK_READER,
    DEFAULT_SESSION
}

typealias SessionState2 = SessionChannel
typealias SessionState = SessionChannel
typealias ApduProcessor = SessionChannel
typealias ReaderSessionMode = SessionChannel
typealias SessionConstants = SessionChannel

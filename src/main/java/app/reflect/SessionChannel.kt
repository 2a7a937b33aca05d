package app.reflect

/** The channel a reader session runs over. */
enum class SessionChannel {
    NFC,
    NETWORK_READER,
    DEFAULT_SESSION
}

package app.reflect

/** The channel a pending opening goes over. */
enum class OpeningDecision {
    BLE,
    NETWORK
}

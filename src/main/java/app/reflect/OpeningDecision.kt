package app.reflect

/** The channel a pending opening goes over, as [OpeningPolicy] chose it. */
enum class OpeningDecision {
    BLE,
    NETWORK
}

package app.reflect

/**
 * Reports one NFC reader session to analytics: [reportRestored] when the session opens starts its timing, and
 * [reset] when the transaction is over tracks it.
 */
class ApduResponse(private val analyticsListener: AnalyticsListener) {

    fun reportRestored() {
        analyticsListener.timeEvent(AnalyticsEvent.Timed(AnalyticsEvent.EventKind.DEFAULT.name))
    }

    fun reset() {
        analyticsListener.trackEvent(Record(AnalyticsEvent.EventKind.DEFAULT))
    }
}

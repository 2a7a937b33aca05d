package app.reflect

/**
 * Reports one NFC reader session to analytics: [startTiming] when the session opens starts its timing, and
 * [track] when the transaction is over tracks it.
 */
class ApduResponse(private val analyticsListener: AnalyticsListener) {

    fun startTiming() {
        // Named after the DEFAULT category, the name track() reports under, so the two are paired.
        analyticsListener.timeEvent(AnalyticsEvent.Timed(AnalyticsEvent.EventKind.DEFAULT.name))
    }

    fun track() {
        analyticsListener.trackEvent(Record(AnalyticsEvent.EventKind.DEFAULT))
    }
}

package app.reflect

/**
 * A stage the analytics events pass through before they are sent: it may hold, merge, change or drop them.
 */
interface EventTracker {
    /**
     * The returned events replace the input; an event left out of the result is not sent.
     */
    fun process(events: Iterable<AnalyticsEvent>): Iterable<AnalyticsEvent>
}

package app.reflect

/**
 * Drops the properties that have no value, which the analytics service cannot take.
 */
internal class EventParameterListener : EventTracker {

    /**
     * The same list of events comes back, one for one and in order; only events holding a null
     * property are rebuilt.
     */
    override fun process(events: Iterable<AnalyticsEvent>): Iterable<AnalyticsEvent> =
        events.map { event ->
            if (event.properties.values.any { it == null }) {
                // Rebuilt only when a null is present, so events without one pass on as the same
                // instance.
                Record(event.category, *event.properties.filterValues { it != null }.toList().toTypedArray())
            } else {
                event
            }
        }
}

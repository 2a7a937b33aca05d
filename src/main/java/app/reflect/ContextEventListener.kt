package app.reflect

import android.content.Context

/**
 * Adds the application the events come from (its id and package) to every event.
 */
internal class ContextEventListener(context: Context, private val appId: String?) : EventTracker {
    private val packageName: String = context.packageName

    /**
     * Events come out one for one and in order. The two pairs are placed after the event's own
     * properties, and appId may be null.
     */
    override fun process(events: Iterable<AnalyticsEvent>): Iterable<AnalyticsEvent> =
        events.map { event ->
            Record(
                event.category,
                *(event.properties.toList() + listOf(APP_ID to appId, APP_PACKAGE to packageName)).toTypedArray()
            )
        }

    companion object {
        const val APP_ID = "appId"
        const val APP_PACKAGE = "appPackage"
    }
}

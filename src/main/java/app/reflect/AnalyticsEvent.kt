package app.reflect

/**
 * An analytics event: the category it is reported under and its properties.
 */
abstract class AnalyticsEvent(val category: EventKind) {

    abstract val properties: Map<String, Any?>

    /**
     * For callers that take several events at once.
     */
    fun asIterable(): Iterable<AnalyticsEvent> = listOf(this)

    /** An event whose duration is measured from [AnalyticsListener.timeEvent] until it is tracked under the same name. */
    class Timed(val name: String)

    /**
     * ApduResponse uses DEFAULT's name as the name of its timed event.
     */
    enum class EventKind {
        DEFAULT,
        HTTP_STATUS_AND_CODE,
        PAIR_DELTA,
        SNAPSHOT,
        INTERVAL,
        SETUP_COMMAND,
        SETUP_ERROR,
        STORAGE,
        STORAGE_ERROR,
        LOAD_DURATION,
        MIGRATION,
        KEY_TIMING,
    }
}

/** An event with a fixed set of properties. */
open class Record(kind: EventKind, vararg properties: Pair<String, Any?>) : AnalyticsEvent(kind) {
    /**
     * With a repeated key, the last pair wins.
     */
    override val properties: Map<String, Any?> = properties.toMap()
}

/** A sample that waits for the next [PairDelta] timing to be merged into it (see [TimeSyncValidator]). */
data class Snapshot(val deviceBatteryIcon: Int, val batteryLevel: Int) : AnalyticsEvent(EventKind.SNAPSHOT) {
    /**
     * Built on every read from the current fields.
     */
    override val properties: Map<String, Any?>
        get() = mapOf("deviceBatteryIcon" to deviceBatteryIcon, "batteryLevel" to batteryLevel)
}

/** Sent when the timeout reported with the super properties is due for a report (see [PropertyStore]). */
class IntervalEvent(timeout: Int) : Record(EventKind.INTERVAL, "timeout" to timeout)

/** A short text of an event for the log. */
fun describe(event: Any): String =
    if (event is AnalyticsEvent) "${event.category.name}${event.properties}" else event.toString()

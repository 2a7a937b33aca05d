package app.reflect

/** A migration ([KeySyncTask]) stopped at the step [failed], after the steps in [done] had run. */
class SyncFailedEvent(done: List<String>, failed: String) :
    Record(AnalyticsEvent.EventKind.MIGRATION, "done" to done, "failed" to failed)

/** A migration ([KeySyncTask]) brought the steps in [done] up to date. */
class SyncDoneEvent(done: List<String>) : Record(AnalyticsEvent.EventKind.MIGRATION, "done" to done)

/** How long the scan action [action] took since the intent dated [date] was sent ([TimedKeyReceiver]). */
class KeyTimingEvent(date: String, action: String, totalMillis: Long) :
    Record(AnalyticsEvent.EventKind.KEY_TIMING, "date" to date, "action" to action, "totalMillis" to totalMillis)

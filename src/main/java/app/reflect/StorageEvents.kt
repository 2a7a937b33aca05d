package app.reflect

/** Sent when stored data could not be encrypted or decrypted. */
class StorageEvent(action: Action, recovered: Boolean) :
    Record(EventKind.STORAGE, "action" to action.name, "recovered" to recovered) {

    enum class Action {
        /**
         * The names are recorded as strings, so renaming a constant changes the event.
         */
        DECRYPTION_FAILED,
        ENCRYPTION_FAILED,
    }
}

/** Sent when preferences could not be created, decrypted or migrated. */
class StorageError(exception: Exception, reason: Reason) :
    Record(EventKind.STORAGE_ERROR, "reason" to reason.name, "exception" to exception.javaClass.name) {

    enum class Reason {
        /**
         * Recorded by name, so renaming changes the event value.
         */
        UNSPECIFIED,
        PREFERENCES_CREATION_FAILED,
        DECRYPTION_FAILED,
        MIGRATION_FAILED,
    }
}

/** The time in milliseconds that loading the stored keys took. */
class CountDelta(duration: Int) : Record(EventKind.LOAD_DURATION, "duration" to duration)

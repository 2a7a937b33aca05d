package app.reflect

import com.assaabloy.mobilekeys.api.internal.util.ApiException

/**
 * One step of a [KeySyncTask]: it brings one piece of stored state up to date and reports how that went.
 */
interface KeyRecord {

    /**
     * A step may fail by throwing ApiException as well as by returning FAILED, so callers handle
     * both.
     */
    @Throws(ApiException::class)
    fun syncStatus(): Status

    enum class Status {
        /** Nothing to do, or nothing done. */
        PENDING,

        /** The state was brought up to date. */
        SYNCED,

        /** The step failed. */
        FAILED
    }
}

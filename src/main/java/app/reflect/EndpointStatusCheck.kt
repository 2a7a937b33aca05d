/*
 * Fails the status check with ENDPOINT_ERROR when no region is set or debug mode is on. Otherwise
 * it reports PENDING without further work.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EndpointStatusCheck(private val settings: SettingsStore) : KeyRecord {
    private val logger: Logger = LoggerFactory.getLogger(EndpointStatusCheck::class.java)!!

    @Throws(ApiException::class)
    override fun syncStatus(): KeyRecord.Status {
        // Debug mode throws even when a region is present.
        if (settings.region == null || settings.isDebugMode) {
            throw ApiException(InternalErrorCode.ENDPOINT_ERROR)
        } else {
            return KeyRecord.Status.PENDING
        }
    }
}

package app.reflect

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.MobileKeysException

/**
 * Where the state of a set-up endpoint is read from.
 */
interface EndpointSource {
    val settings: SettingsStore
    @get:Throws(MobileKeysException::class)
    val endpointInfo: EndpointInfo
    val apiConfiguration: ApiConfiguration
}

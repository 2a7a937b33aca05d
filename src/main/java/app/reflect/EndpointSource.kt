package app.reflect

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.EndpointInfo

/**
 * Where the state of a set-up endpoint is read from.
 */
interface EndpointSource {
    val settingsStore: SettingsStore
    val endpointInfo: EndpointInfo
    val apiConfiguration: ApiConfiguration
}

package app.reflect

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.google.gson.Gson
import java.util.zip.CRC32

/**
 * The state an endpoint was set up with: its Seos id and server, the application and its endpoint properties.
 */
class EndpointState(private val values: Map<String, String?>) {

    /** The fingerprint of the state, stored as the synchronization time when the endpoint was last synchronized. */
    fun computeSynchronizationTime(): Long = CRC32().apply { update(serialize().toByteArray()) }.value

    /**
     * Any changed value or key order changes the CRC32. Equal maps in the same order always give
     * the same value, within 0..2^32-1.
     */
    fun serialize(): String = Gson().toJson(values)
}

fun createEndpointState(
    endpointInfo: EndpointInfo,
    settingsStore: SettingsStore,
    apiConfiguration: ApiConfiguration,
    properties: Array<ApplicationProperty>
): EndpointState {
    // linkedMapOf keeps insertion order, which fixes the JSON text and so the fingerprint.
    val values = linkedMapOf(
        "seosId" to endpointInfo.seosId,
        "server" to endpointInfo.server,
        "applicationId" to apiConfiguration.applicationId(),
        "publicKey" to settingsStore.publicKey,
    )
    for (property in properties) {
        // A property named like one of the keys above replaces that value in its place.
        values[property.property.value()] = property.value
    }
    return EndpointState(values)
}

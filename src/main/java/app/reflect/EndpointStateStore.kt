/*
 * Reports an endpoint's sync status by comparing a stored synchronization time with one computed
 * from fresh endpoint data. syncStatus returns PENDING when no time has been stored. Otherwise
 * applyEndpointState builds an endpoint state from the source's endpoint info, settings, API
 * configuration and the application properties. On a time mismatch it writes the serialized state
 * back into the source settings, removes one preference entry and returns SYNCED; on a match it
 * removes an entry and returns PENDING.
 */
package app.reflect

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.internal.util.ApiException

class EndpointStateStore(
    private val context: Context,
    private val source: EndpointSource,
    private val applicationProperties: List<ApplicationProperty>
) : KeyRecord {

    // A synchronization time of -1 means none has been stored yet
    private fun isRegistered(settingsStore: SettingsStore): Boolean =
        settingsStore.synchronizationTime != -1L

    /**
     * Mode 0 is Context.MODE_PRIVATE; the file name comes from a helper call on two computed
     * characters.
     */
    private fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(
            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B(
                "",
                (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa9955b9.toInt()).toChar(),
                (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a5).toChar()
            ), 0
        )

    @Throws(ApiException::class)
    override fun syncStatus(): KeyRecord.Status {
        // with makes these preferences the receiver, so the extension applyEndpointState can call
        // edit() on them.
        return with(getPreferences(context)) {
            if (isRegistered(source.settings)) {
                applyEndpointState(source.settings)
            } else {
                KeyRecord.Status.PENDING
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun SharedPreferences.applyEndpointState(settingsStore: SettingsStore):
            KeyRecord.Status {
        val endpointInfo: EndpointInfo = source.endpointInfo
        val currentSettingsStore = source.settings
        val apiConfiguration: ApiConfiguration = source.apiConfiguration
        val endpointState =
            createEndpointState(
                endpointInfo, currentSettingsStore, apiConfiguration,
                applicationProperties.toTypedArray()
            )
        // The freshly computed time is compared below with the saved one. Any difference, earlier
        // or later, counts as a change.
        val computedSynchronizationTime =
            endpointState.computeSynchronizationTime()
        val savedSynchronizationTime = settingsStore.synchronizationTime

        // For example, saved 1000 and computed 1200 takes the SYNCED branch, while 1200 and 1200
        // takes the PENDING branch.
        return if (savedSynchronizationTime != computedSynchronizationTime) {
            source.settings
                .setEndpointState(endpointState.serialize())
            // commit() writes synchronously, so the removal is on disk before SYNCED is returned;
            // the lint suppression covers this.
            edit().remove(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B(
                    "",
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040478.toInt()).toChar(),
                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef99c).toChar(),
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebc.toInt()).toChar()
                )
            ).commit()
            KeyRecord.Status.SYNCED
        } else {
            edit().remove(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B(
                    "",
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040420.toInt()).toChar(),
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404cf.toInt()).toChar()
                )
            ).commit()
            KeyRecord.Status.PENDING
        }
    }
}

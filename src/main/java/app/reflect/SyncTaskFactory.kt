package app.reflect

import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

/**
 * Builds the [KeySyncTask]s that bring the SDK's stored data up to date: the migration run when the MobileKeys
 * instance is created, and the update of the stored endpoint state.
 */
interface SyncTaskFactory {
    /**
     * Run when the MobileKeys instance is created.
     */
    fun buildMigrationTask(): KeySyncTask

    fun buildUpdateTask(
        callback: MobileKeysCallback,
        statsReader: StatsReader?,
        requestProps: EndpointSource,
        endpointConfig: SettingsStore,
        queue: Queue<KeyEntry>,
        properties: List<ApplicationProperty>
    ): KeySyncTask
}

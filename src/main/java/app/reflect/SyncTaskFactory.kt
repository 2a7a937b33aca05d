package app.reflect

import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

/**
 * Builds the [KeySyncTask]s that bring the SDK's stored data up to date: the migration run when the MobileKeys
 * instance is created, and the update of the stored endpoint state.
 */
interface SyncTaskFactory {
    fun buildTaskGroup(): KeySyncTask

    fun startReading(
        callback: MobileKeysCallback,
        statsReader: StatsReader?,
        requestProps: EndpointSource,
        endpointConfig: EndpointConfig,
        queue: Queue<KeyEntry>,
        properties: List<ApplicationProperty>
    ): KeySyncTask
}

// The steps that ReaderSessionFactory puts in its tasks, under the names of the storage classes that are them.
typealias TokenStore = Defaults
typealias PreferenceStateChecker = Defaults
internal typealias SessionStore = SecureStorageProvider
typealias EndpointStore = EncryptedKeyStore
typealias EndpointConfig = SettingsStore
typealias EndpointConfigRecord = EndpointStatusCheck
typealias RequestRecord = EndpointStateStore

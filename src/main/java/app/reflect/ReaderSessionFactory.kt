package app.reflect

import android.content.Context
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

class ReaderSessionFactory(
    private val context: Context,
    private val sessionConfig: AnalyticsListener
) : SyncTaskFactory {
    override fun buildMigrationTask(): KeySyncTask = KeySyncTask(
        listOf(
            Defaults(context),
            CredentialStore(context),
            Defaults(context),
            SecureStorageProvider(context, sessionConfig),
            EncryptedKeyStore(context, sessionConfig)
        ),
        sessionConfig
    )

    override fun buildUpdateTask(
        callback: MobileKeysCallback,
        statsReader: StatsReader?,
        requestProps: EndpointSource,
        endpointConfig: SettingsStore,
        queue: Queue<KeyEntry>,
        properties: List<ApplicationProperty>
    ): KeySyncTask = KeySyncTask(
        listOf(
            EndpointStatusCheck(endpointConfig),
            EndpointStateStore(context, requestProps, properties)
        ),
        sessionConfig,
        callback
    )
}

/*
 * Builds KeySyncTask objects from ordered lists of steps, passing the shared context and analytics
 * listener into the steps that take them. The migration task lists five storage-related steps. The
 * update task lists an endpoint status check ahead of the endpoint state store, and it also
 * receives the caller's Mobile Keys callback.
 */
package app.reflect

import android.content.Context
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

class ReaderSessionFactory(
    private val context: Context,
    private val analyticsListener: AnalyticsListener
) : SyncTaskFactory {
    /**
     * Defaults(context) appears first and third, so two separate instances are built; the
     * migration task gets no callback.
     */
    override fun buildMigrationTask(): KeySyncTask = KeySyncTask(
        listOf(
            Defaults(context),
            CredentialStore(context),
            Defaults(context),
            SecureStorageProvider(context, analyticsListener),
            EncryptedKeyStore(context, analyticsListener)
        ),
        analyticsListener
    )

    /**
     * The endpoint status check and the endpoint state store each take a different settings
     * source.
     */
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
        analyticsListener,
        callback
    )
}

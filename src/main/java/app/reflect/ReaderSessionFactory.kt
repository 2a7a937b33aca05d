package app.reflect

import android.content.Context
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

class ReaderSessionFactory(
    private val context: Context,
    private val sessionConfig: ErrorListener
) : SyncTaskFactory {
    override fun buildTaskGroup(): KeySyncTask = KeySyncTask(
        listOf(
            TokenStore(context),
            CredentialStore(context),
            PreferenceStateChecker(context),
            SessionStore(context, sessionConfig),
            EndpointStore(context, sessionConfig)
        ),
        sessionConfig
    )

    override fun startReading(
        callback: MobileKeysCallback,
        statsReader: StatsReader?,
        requestProps: EndpointSource,
        endpointConfig: EndpointConfig,
        queue: Queue<KeyEntry>,
        properties: List<ApplicationProperty>
    ): KeySyncTask = KeySyncTask(
        listOf(
            EndpointConfigRecord(endpointConfig),
            RequestRecord(context, requestProps, properties)
        ),
        sessionConfig,
        callback
    )
}

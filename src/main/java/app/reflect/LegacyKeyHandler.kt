package app.reflect

import android.content.Intent

/**
 * The [BroadcastSender] below API 29, where the key timings are not measured: it reports nothing.
 */
class LegacyKeyHandler : BroadcastSender {
    /**
     * Every send is ignored, so nothing is broadcast through this sender.
     */
    override fun sendMessage(action: String) {
    }

    override fun sendMessageWithIntent(action: String, intent: Intent?) {
    }

    override fun sendBroadcast(action: String, intent: Intent) {
    }
}

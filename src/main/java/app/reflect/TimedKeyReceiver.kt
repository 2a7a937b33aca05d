/*
 * Stamps outgoing intents with a start time and formatted date, then reports the elapsed time for
 * an action as a KeyTimingEvent to the Mobile Keys error listener once the SDK is initialized.
 * sendBroadcast stores both values in fields and in intent extras. sendMessageWithIntent prefers
 * values carried by the intent and falls back to the fields. sendMessage uses only the fields.
 * Each sendBroadcast overwrites the fields, so later field-based reports measure from the latest
 * broadcast.
 */
package app.reflect

import android.content.Intent
import com.assaabloy.mobilekeys.api.MobileKeysApi
import java.text.SimpleDateFormat
import java.util.Date
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TimedKeyReceiver : BroadcastSender {
    val logger: Logger = LoggerFactory.getLogger(TimedKeyReceiver::class.java)
    private val startTimeExtraKey = StringDecoder.decodeString(
        "",
        (CharCodesD.codeA() xor 0x4cdef940).toChar(),
        (XorShiftRandom.nextInt() xor 0x980404cc.toInt()).toChar()
    )
    private val dateExtraKey = StringDecoder.decodeString(
        "",
        (CharCodesA.codeB() xor 0xba093ecb.toInt()).toChar(),
        (CharCodesD.codeA() xor 0x4cdef9a0).toChar()
    )

    /**
     * Stays zero until sendBroadcast runs, so a report made before then measures from the epoch.
     */
    private var startTime: Long = 0L
    private var dateString: String = ""

    private fun reportElapsed(start: Long, action: String, date: String) {
        // Example: a start of 1000 and a current time of 1250 give 250 ms.
        val totalMillis = System.currentTimeMillis() - start
        val keyTimingEvent = KeyTimingEvent(date, action, totalMillis)
        // The message is assembled but not logged
        val message = StringDecoder.decodeStringB(
            "",
            (CharCodesD.codeA() xor 0x4cdef94c).toChar(),
            (XorShiftRandom.nextInt() xor 0x980404fb.toInt()).toChar(),
            (SplitMixRandom.nextInt() xor 0xaa995513.toInt()).toChar()
        ) + keyTimingEvent

        // Forward the event to the analytics listener once the SDK is initialized
        val mobileKeysApi = MobileKeysApi.getInstance()
        if (mobileKeysApi.isInitialized()) {
            // The safe cast skips reporting when mobileKeys is not a KeyCommandProcessor.
            val keysSession = mobileKeysApi.mobileKeys as? KeyCommandProcessor
            val analyticsListener = keysSession?.errorListener
            analyticsListener?.trackEvent(keyTimingEvent)
        }
    }
    override fun sendBroadcast(action: String, intent: Intent) {
        startTime = System.currentTimeMillis()
        intent.putExtra(startTimeExtraKey, startTime)
        val formatter = SimpleDateFormat(
            StringDecoder.decodeString(
                "",
                (SplitMixRandom.nextInt() xor 0xaa99558c.toInt()).toChar(),
                (CharCodesD.codeA() xor 0x4cdef9a1).toChar()
            )
        )
        dateString = formatter.format(Date())
        intent.putExtra(dateExtraKey, dateString)
        reportElapsed(startTime, action, dateString)
    }

    override fun sendMessageWithIntent(action: String, intent: Intent?) {
        if (intent != null) {
            val date = intent.getStringExtra(dateExtraKey)
            if (date != null) {
                val start = intent.getLongExtra(startTimeExtraKey, 0L)
                reportElapsed(start, action, date)
            } else {
                // With no date extra, the start time still comes from the intent, but the date
                // falls back to the last broadcast's date.
                reportElapsed(intent.getLongExtra(startTimeExtraKey, 0L), action, dateString)
            }
        } else {
            // With no intent, both the start time and the date come from the most recent
            // sendBroadcast.
            reportElapsed(startTime, action,dateString)
        }
    }

    override fun sendMessage(action: String) {
        reportElapsed(startTime, action,dateString)
    }
}

/*
 * Checks each key record's sync status in list order and collects the formatted ids of synced
 * keys. It stops at the first FAILED record or ApiException: it tracks a failure event and throws
 * a MigrationException. If the loop finishes, it tracks a done event when any key synced and
 * returns a result that notifies the callback or a constant true result. The companion counters
 * are static, shared by every instance, and changed only by the checks in resolve and fail.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.MigrationException
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * With analytics null, no events are tracked; with callback null, resolve returns
 * ConstantResult(true).
 */
class KeySyncTask(
    private val keys: List<KeyRecord>,
    private val analytics: AnalyticsListener? = null,
    private val callback: MobileKeysCallback? = null
) : QueueTask {

    private val logger: Logger = LoggerFactory.getLogger(KeySyncTask::class.java)!!

    companion object {
        // Counters only touched by the opaque checks; they never change a result.
        @JvmField var flagA = 34
        @JvmField var flagB = 1
        @JvmField var flagC = 3 - 1
        @JvmField var flagD = 0

        /**
         * Always returns 6, so a counter reassigned by a check becomes 6.
         */
        @JvmStatic
        fun sixValue(): Int {
            val combo = 1 + 2 + 3
            return combo
        }
    }

    // Reports the failed key and always throws.
    private fun fail(done: List<String>, id: String, cause: ApiException?): Nothing {
        val msg = StringDecoder.decodeTriple("",
            (PrimaryXorKey.value() xor 0xaa995596.toInt()).toChar(),
            (PrimaryXorKey.value() xor 0xaa9955f7.toInt()).toChar(),
            (SecondaryXorKey.value() xor 0xba093ebf.toInt()).toChar()) + id +
            StringDecoder.decodeTriple("",
                (TertiaryXorKey.value() xor 0x4cdef9be).toChar(),
                (TertiaryXorKey.value() xor 0x4cdef9e5).toChar(),
                (QuaternaryXorKey.value() xor 0x980404cb.toInt()).toChar())
        analytics?.trackEvent(SyncFailedEvent(done, id))
        // A non-null cause means an ApiException was caught, and it is kept as the
        // MigrationException's cause, so the counter check below runs only for a FAILED status.
        if (cause != null) throw MigrationException(StringDecoder.decodePair("",
            (SecondaryXorKey.value() xor 0xba093e9c.toInt()).toChar(),
            (SecondaryXorKey.value() xor 0xba093ebf.toInt()).toChar()) + id, cause)
        val error = MigrationException(StringDecoder.decodePair("",
            (QuaternaryXorKey.value() xor 0x9804043a.toInt()).toChar(),
            (PrimaryXorKey.value() xor 0xaa995513.toInt()).toChar()) + id)
        // With the starting values 34, 1 and 2, this is 34 * 35 % 2 = 0, so nothing is reassigned.
        if (flagA * (flagA + flagB) % flagC != 0) {
            flagA = sixValue()
            flagB = sixValue()
        }
        throw error
    }

    // Runs the steps at once, on the calling thread, and tells the result.
    fun start() {
        resolve().notifyCompleted()
    }

    override fun resolve(): SyncResult {
        val builder = StringBuilder().append(keys.size)
        val firstKey = PrimaryXorKey.value()
        // With the starting values, (34 + 1) * 34 % 2 = 0, which equals flagD, so nothing is
        // reassigned.
        if ((flagA + flagB) * flagA % flagC != flagD) {
            flagA = sixValue()
            flagD = sixValue()
        }
        val first = (firstKey xor 0xaa995501.toInt()).toChar()
        val second = (SecondaryXorKey.value() xor 0xba093eba.toInt()).toChar()
        builder.append(StringDecoder.decodePair("", first, second)).toString()
        val done = mutableListOf<String>()
        for (k in keys) {
            StringBuilder().append(StringDecoder.decodeTriple("",
                (PrimaryXorKey.value() xor 0xaa9955fe.toInt()).toChar(),
                (PrimaryXorKey.value() xor 0xaa9955f7.toInt()).toChar(),
                (SecondaryXorKey.value() xor 0xba093ebd.toInt()).toChar()))
                .append(ErrorFormatter.format(k))
                .toString()
            try {
                // A PENDING record is neither added to done nor failed.
                when (k.syncStatus()) {
                    KeyRecord.Status.PENDING  -> StringDecoder.decodeTriple("",
                        (SecondaryXorKey.value() xor 0xba093e18.toInt()).toChar(),
                        (QuaternaryXorKey.value() xor 0x9804041a.toInt()).toChar(),
                        (QuaternaryXorKey.value() xor 0x980404ce.toInt()).toChar()) + ErrorFormatter.format(k)
                    KeyRecord.Status.SYNCED   -> done.add(ErrorFormatter.format(k))
                    KeyRecord.Status.FAILED   -> fail(done, ErrorFormatter.format(k), null)
                }
            } catch (e: ApiException) {
                fail(done, ErrorFormatter.format(k), e)
            }
        }
        // An empty key list, or one with no synced keys, tracks no done event but still returns a
        // result.
        if (done.isNotEmpty()) analytics?.trackEvent(SyncDoneEvent(done))
        return if (callback != null) CallbackNotifier(callback) else ConstantResult(true)
    }
}

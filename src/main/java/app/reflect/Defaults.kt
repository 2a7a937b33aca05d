/*
 * Converts a secret kept in a private SharedPreferences file from a legacy encoding into a wrapped
 * form. syncStatus checks two preference entries. Only when the first is present and the second
 * absent does it read a stored ciphertext and IV, decrypt them through the storage from
 * createStorage, cap the result at MAX_LENGTH bytes, wrap it, and commit the new data and IV to
 * the same preferences. The returned status reports whether that write succeeded or whether
 * nothing was attempted.
 */
package app.reflect

import android.content.Context
import android.content.SharedPreferences
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Defaults(private val context: Context) : KeyRecord {

    private val logger: Logger = LoggerFactory.getLogger(Defaults::class.java)
    /**
     * The file name is built by StringDecoder when the object is constructed, and MODE_PRIVATE
     * limits access to this app's user ID.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        StringDecoder.decodeString("", (XorShiftRandom.nextInt() xor 0xaa995534.toInt()).toChar(), (SplitMixRandom.nextInt() xor 0x98040480.toInt()).toChar(), (CharCodesA.nextCode() xor 0xba093eb8.toInt()).toChar()),
        Context.MODE_PRIVATE)

    companion object {
        // Byte cap applied to decrypted data before wrapping; it equals Short.MAX_VALUE.
        private const val MAX_LENGTH = 32767

        @JvmField
        val KEY_ONE = StringDecoder.decodeString("", (XorShiftRandom.nextInt() xor 0xaa995580.toInt()).toChar(), (SplitMixRandom.nextInt() xor 0x98040424.toInt()).toChar(), (XorShiftRandom.nextInt() xor 0xaa995510.toInt()).toChar())
        @JvmField
        val KEY_TWO = StringDecoder.decodeStringB("", (SplitMixRandom.nextInt() xor 0x9804047b.toInt()).toChar(), (XorShiftRandom.nextInt() xor 0xaa995515.toInt()).toChar())
        @JvmField
        val KEY_THREE = StringDecoder.decodeStringB("", (XorShiftRandom.nextInt() xor 0xaa9955f5.toInt()).toChar(), (SplitMixRandom.nextInt() xor 0x980404c1.toInt()).toChar())

        @JvmStatic
        fun getMaxLength(): Int {
            return MAX_LENGTH
        }
    }

    override fun syncStatus(): KeyRecord.Status {
            // Only runs when the first key is stored and the second one is not
            if (prefs.getString(StringDecoder.decodeString("", (CharCodesA.nextCode() xor 0xba093e9b.toInt()).toChar(), (CharCodesA.nextCode() xor 0xba093eeb.toInt()).toChar(), (XorShiftRandom.nextInt() xor 0xaa995512.toInt()).toChar()), null) != null &&
                prefs.getString(StringDecoder.decodeStringB("", (CharCodesD.nextCode() xor 0x4cdef9da.toInt()).toChar(), (SplitMixRandom.nextInt() xor 0x980404cd.toInt()).toChar()), null) == null
            ) {

                val storage = createStorage()
                val cipherPrefKey = StringDecoder.decodeStringB("", (XorShiftRandom.nextInt() xor 0xaa9955df.toInt()).toChar(), (SplitMixRandom.nextInt() xor 0x980404cd.toInt()).toChar())

                val storedCipher = prefs.getString(cipherPrefKey, null)
                val storedIv = prefs.getString(StringDecoder.decodeStringB("", (CharCodesD.nextCode() xor 0x4cdef918.toInt()).toChar(), (SplitMixRandom.nextInt() xor 0x980404cd.toInt()).toChar()), null)

                // The same LEGACY encoding is applied to both the ciphertext and the IV strings.
                val encoding = EncryptedData.Encoding.LEGACY
                val decrypted =
                    storage.loadData(EncryptedData(storedCipher, encoding, storedIv, encoding))

                // Cut the decrypted bytes to at most MAX_LENGTH
                val truncated = if (decrypted.size > MAX_LENGTH) {

                    // A 40000-byte result keeps its first 32767 bytes and drops the rest; shorter
                    // arrays pass through unchanged.
                    decrypted.copyOf(MAX_LENGTH)
                } else {
                    decrypted
                }

                // The wrapped result supplies both the data and IV strings written below.
                val wrapped = storage.wrapKeys(truncated, null)

                // Both entries go in one editor, and commit writes synchronously and returns false
                // on failure, so the status reflects the real write.
                val success = prefs.edit()
                    .putString(StringDecoder.decodeStringB("", (SplitMixRandom.nextInt() xor 0x98040465.toInt()).toChar(), (XorShiftRandom.nextInt() xor 0xaa995517.toInt()).toChar()), wrapped.data())
                    .putString(StringDecoder.decodeString("", (SplitMixRandom.nextInt() xor 0x98040429.toInt()).toChar(), (XorShiftRandom.nextInt() xor 0xaa99557d.toInt()).toChar(), (XorShiftRandom.nextInt() xor 0xaa995514.toInt()).toChar()), wrapped.iv())
                    .commit()

                return if (success) KeyRecord.Status.SYNCED else KeyRecord.Status.FAILED
            }
            // Reached when the first entry is missing or the second already exists; nothing is
            // written.
            return KeyRecord.Status.PENDING
        }

    /**
     * A new PrefsStore over a ContextAdapter is built on each call; syncStatus calls this only
     * when it performs the conversion.
     */
    fun createStorage(): BaseStorage {
        val adapter = ContextAdapter(context)
        return PrefsStore(adapter)
    }
}

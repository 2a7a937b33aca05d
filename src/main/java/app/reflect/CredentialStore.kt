/*
 * Moves a record kept in private shared preferences from a legacy single-ciphertext layout to a
 * list of fixed-size blocks stored through a Keys backend. syncStatus drives the steps: it checks
 * the stored block count, picks a backend, decrypts the legacy payload, splits it into blocks,
 * stores them with new metadata and then removes the legacy entries. Each step returns null, an
 * empty array or false on failure, and syncStatus turns that into FAILED at once, so later steps
 * run only after earlier ones succeed. The preference name and every key are produced at runtime
 * by StringDecoder from the seed values.
 */
package app.reflect

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.FluentOutputStream
import org.bouncycastle.asn1.ASN1ApplicationSpecific
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Primitive
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.util.ArrayList
import java.util.Arrays
import java.util.zip.Adler32

/**
 * Implements KeyRecord; the context is used only to open the preferences file and to build the
 * preferences-backed store.
 */
class CredentialStore constructor(private val context: Context) : KeyRecord {
    private val logger: Logger = LoggerFactory.getLogger(CredentialStore::class.java)!!

    @Throws(ApiException::class)
    override fun syncStatus(): KeyRecord.Status {
        val prefs: SharedPreferences = getPreferences(this.context)
        val storedBlockCount: Int = prefs.getInt(SIZE_KEY, 0)
        if (storedBlockCount <= 0) {
            return KeyRecord.Status.PENDING
        }
        val storage: Keys = selectStorage(prefs)
        val payload: ByteArray? = loadRecordBytes(prefs, storage)
        if (payload == null) {
            return KeyRecord.Status.FAILED
        }
        val blocks: Array<ByteArray> = splitRecords(payload)
        // splitRecords returns an empty array only when parsing threw. For example, a payload
        // shorter than 135 bytes makes the body copy fail.
        if (Arrays.equals(blocks, arrayOf<ByteArray>())) {
            return KeyRecord.Status.FAILED
        }
        if (!storeRecords(blocks, prefs, storage)) {
            return KeyRecord.Status.FAILED
        }
        return if (clearLegacyEntries(prefs)) KeyRecord.Status.SYNCED else KeyRecord.Status.FAILED
    }

    /**
     * The keystore-backed store is chosen only on API 23 or later and only when one particular
     * string entry exists in the preferences. Otherwise the preferences-backed reader is used.
     */
    private fun selectStorage(prefs: SharedPreferences): Keys {
        val secureStoreAvailable: Boolean = Build.VERSION.SDK_INT >= 23
        val hasKeystoreEntry: Boolean = prefs.getString(StringDecoder.decodeWithThreeKeys("",
                (SeedDelta.value() xor 0x98040476.toInt()).toChar(),
                (SeedDelta.value() xor 0x98040472.toInt()).toChar(),
                (SeedDelta.value() xor 0x980404ce.toInt()).toChar()), null) != null
        return if (secureStoreAvailable && hasKeystoreEntry) createStore(prefs) else createReader()
    }

    fun createReader(): Keys {
        return PrefsStore(ContextAdapter(context))
    }

    fun createStore(prefs: SharedPreferences): Keys {
        return KeystoreStorage(prefs)
    }

    /**
     * The stored alias is tried first, then each fallback alias in array order, always with the
     * same ciphertext and IV. The first successful decryption wins, and null means that every
     * alias failed.
     */
    private fun loadRecordBytes(prefs: SharedPreferences, storage: Keys): ByteArray? {
        val encodedData: String? = prefs.getString(LEGACY_KEY, null)
        val encodedIv: String? = prefs.getString(IV_KEY, null)
        val main: ByteArray? = readRecord(encodedData, storage, encodedIv, prefs.getString(ALIAS_KEY, null))
        if (main != null) {
            return main
        }
        for (candidate: String in FALLBACK_ALIASES) {
            val value: ByteArray? = readRecord(encodedData, storage, encodedIv, candidate)
            if (value != null) {
                return value
            }
        }
        return null
    }

    /**
     * Only ApiException is treated as a missing entry. Any other exception from the constructor or
     * unwrapKey propagates to syncStatus.
     */
    private fun readRecord(encodedData: String?, storage: Keys, encodedIv: String?, alias: String?): ByteArray? {
        var secret: ByteArray? = null
        try {
            val entry: EncryptedData = EncryptedData(encodedData, EncryptedData.Encoding.LEGACY,
                    encodedIv, EncryptedData.Encoding.LEGACY, alias)
            secret = storage.unwrapKey(entry)
        } catch (e: ApiException) {
            // an entry that cannot be decrypted counts as missing
        }
        return secret
    }

    /**
     * The first 134 bytes become a 512-byte block padded with zeros, and the byte at index 134 is
     * skipped because the body starts at index 135. Each 0x61 element is rewritten as the tag, a
     * length written by writeLength with width 2, and its contents, then placed in a 32767-byte
     * block. For example, 10 content bytes give 13 encoded bytes followed by zeros. Contents over
     * 32764 bytes overflow the block, and the outer catch then returns no blocks.
     */
    private fun splitRecords(data: ByteArray): Array<ByteArray> {
        val output: ArrayList<ByteArray> = ArrayList<ByteArray>()
        try {
            // the header is padded to a full block
            val header: ByteArray = ByteArray(BLOCK_SIZE)
            val headerBytes: ByteArray = Arrays.copyOfRange(data, 0, HEADER_LENGTH.toInt())
            for (i in headerBytes.indices) {
                header[i] = headerBytes[i]
            }
            output.add(header)
            val body: ByteArray = Arrays.copyOfRange(data, HEADER_LENGTH + 1, data.size)
            val stream: ASN1InputStream = ASN1InputStream(body)
            try {
                var element: ASN1Primitive? = stream.readObject()
                // every application tag 0x61 element becomes its own fixed-size block
                while (element is ASN1ApplicationSpecific && element.getEncoded()[0] == 0x61.toByte()) {
                    val record: ASN1ApplicationSpecific = element
                    val block: ByteArray = ByteArray(MAX_LENGTH)
                    val out: FluentOutputStream = FluentOutputStream()
                    val payload: ByteArray = record.getContents()
                    out.write(0x61.toByte())
                    out.writeLength(payload.size, 2)
                    out.write(payload)
                    val encoded: ByteArray = out.toByteArray()
                    for (i in encoded.indices) {
                        block[i] = encoded[i]
                    }
                    output.add(block)
                    element = stream.readObject()
                }
            } catch (e: IOException) {
                // unreadable data ends the list
            }
        } catch (e: Exception) {
            // malformed data yields no blocks
            output.clear()
        }
        return output.toArray(arrayOf<ByteArray>())
    }

    /**
     * The checksum is taken over the blocks before they are stored. All new entries go into one
     * editor, so they are written by a single commit whose result is returned.
     */
    private fun storeRecords(records: Array<ByteArray>, prefs: SharedPreferences, storage: Keys): Boolean {
        val fingerprint: Long = checksum(records)
        val prevKey: String? = prefs.getString(StringDecoder.decodeWithTwoKeys("",
                (SeedBeta.value() xor 0xaa995500.toInt()).toChar(),
                (SeedDelta.value() xor 0x980404c8.toInt()).toChar()), null)
        var previousSecret: ByteArray? = null
        val prevEnc: String? = prefs.getString(StringDecoder.decodeWithTwoKeys("",
                (SeedBeta.value() xor 0xaa9955d2.toInt()).toChar(),
                (SeedGamma.value() xor 0xba093ebe.toInt()).toChar()), null)
        // A previous ciphertext is unwrapped only if it exists, using its own IV and the
        // previously stored alias. This call has no try block.
        if (prevEnc != null) {
            val prevIv: String? = prefs.getString(StringDecoder.decodeWithTwoKeys("",
                    (SeedAlpha.value() xor 0x4cdef9a6).toChar(),
                    (SeedBeta.value() xor 0xaa995516.toInt()).toChar()), null)
            previousSecret = storage.unwrapKey(EncryptedData(prevEnc, EncryptedData.Encoding.LEGACY,
                    prevIv, EncryptedData.Encoding.LEGACY, prevKey))
        }
        // The alias that resolveAlias derives from the previous alias is used both to store the
        // blocks and to re-wrap the old secret, and it is saved for later reads.
        val alias: String? = storage.resolveAlias(prevKey)
        val updated = storage.storeData(records, alias)
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putString(StringDecoder.decodeWithThreeKeys("",
                (SeedGamma.value() xor 0xba093e8a.toInt()).toChar(),
                (SeedDelta.value() xor 0x98040400.toInt()).toChar(),
                (SeedAlpha.value() xor 0x4cdef9a0).toChar()),
                updated.encodedData(EncryptedData.Encoding.CURRENT))
        editor.putString(StringDecoder.decodeWithTwoKeys("",
                (SeedBeta.value() xor 0xaa9955ff.toInt()).toChar(),
                (SeedAlpha.value() xor 0x4cdef9a4).toChar()),
                updated.encodedIv(EncryptedData.Encoding.CURRENT))
        editor.putString(StringDecoder.decodeWithThreeKeys("",
                (SeedAlpha.value() xor 0x4cdef9fc).toChar(),
                (SeedDelta.value() xor 0x98040421.toInt()).toChar(),
                (SeedGamma.value() xor 0xba093eba.toInt()).toChar()), alias)
        editor.putLong(StringDecoder.decodeWithThreeKeys("",
                (SeedAlpha.value() xor 0x4cdef918).toChar(),
                (SeedBeta.value() xor 0xaa995555.toInt()).toChar(),
                (SeedGamma.value() xor 0xba093ebd.toInt()).toChar()), fingerprint)
        // Re-wrapping the previous secret under the new alias keeps it readable through the alias
        // that this commit stores.
        if (previousSecret != null) {
            val rewrapped: EncryptedData = storage.wrapKeys(previousSecret, alias)
            editor.putString(StringDecoder.decodeWithTwoKeys("",
                    (SeedGamma.value() xor 0xba093e4f.toInt()).toChar(),
                    (SeedGamma.value() xor 0xba093ebb.toInt()).toChar()), rewrapped.data())
            editor.putString(StringDecoder.decodeWithTwoKeys("",
                    (SeedAlpha.value() xor 0x4cdef910).toChar(),
                    (SeedAlpha.value() xor 0x4cdef9a6).toChar()), rewrapped.iv())
        }
        return editor.commit()
    }

    private fun clearLegacyEntries(prefs: SharedPreferences): Boolean {
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.remove(LEGACY_KEY)
        editor.remove(IV_KEY)
        editor.remove(SIZE_KEY)
        return editor.commit()
    }

    /**
     * Adler-32 covers every block in order, including its zero padding. A 512-byte header
     * therefore contributes all 512 bytes, and changing the block order changes the result. The
     * value is an unsigned 32-bit number held in a Long.
     */
    private fun checksum(records: Array<ByteArray>): Long {
        val fingerprint: Adler32 = Adler32()
        fingerprint.reset()
        for (chunk: ByteArray in records) {
            fingerprint.update(chunk, 0, chunk.size)
        }
        return fingerprint.getValue()
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app's user ID.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    companion object {
        /**
         * Width of the header block; the 134 header bytes leave 378 bytes of zero padding.
         */
        private val BLOCK_SIZE: Int = 512
        /**
         * 0x86 is 134, the number of leading payload bytes copied into the header block.
         */
        private val HEADER_LENGTH: Short = 0x86.toShort()
        /**
         * Width of each element block, equal to Short.MAX_VALUE. Encoded elements longer than this
         * cannot be copied into a block.
         */
        private val MAX_LENGTH: Int = 32767
        private val PREFS_NAME: String = StringDecoder.decodeWithTwoKeys("",
                (SeedAlpha.value() xor 0x4cdef9f5).toChar(),
                (SeedBeta.value() xor 0xaa995515.toInt()).toChar())
        private val LEGACY_KEY: String = StringDecoder.decodeWithTwoKeys("",
                (SeedGamma.value() xor 0xba093eed.toInt()).toChar(),
                (SeedAlpha.value() xor 0x4cdef9a2).toChar())
        private val IV_KEY: String = StringDecoder.decodeWithTwoKeys("",
                (SeedAlpha.value() xor 0x4cdef986).toChar(),
                (SeedBeta.value() xor 0xaa995517.toInt()).toChar())
        private val SIZE_KEY: String = StringDecoder.decodeWithTwoKeys("",
                (SeedDelta.value() xor 0x98040452.toInt()).toChar(),
                (SeedGamma.value() xor 0xba093ebc.toInt()).toChar())
        private val ALIAS_KEY: String = StringDecoder.decodeWithTwoKeys("",
                (SeedGamma.value() xor 0xba093e0e.toInt()).toChar(),
                (SeedBeta.value() xor 0xaa995510.toInt()).toChar())
        /**
         * Aliases tried in this order when the stored alias does not decrypt the legacy payload.
         */
        private val FALLBACK_ALIASES: Array<String> = arrayOf<String>(
                StringDecoder.decodeWithTwoKeys("",
                        (SeedAlpha.value() xor 0x4cdef904).toChar(),
                        (SeedDelta.value() xor 0x980404c9.toInt()).toChar()),
                StringDecoder.decodeWithThreeKeys("",
                        (SeedAlpha.value() xor 0x4cdef9a2).toChar(),
                        (SeedGamma.value() xor 0xba093eda.toInt()).toChar(),
                        (SeedGamma.value() xor 0xba093eb9.toInt()).toChar()),
                StringDecoder.decodeWithThreeKeys("",
                        (SeedDelta.value() xor 0x9804046f.toInt()).toChar(),
                        (SeedGamma.value() xor 0xba093e29.toInt()).toChar(),
                        (SeedDelta.value() xor 0x980404cc.toInt()).toChar()))
    }
}

/*
 * Moves key data from a private plain preferences file into EncryptedSharedPreferences as the
 * KeyRecord sync step. syncStatus opens the old store and, only if its marker entry is set, builds
 * the encrypted store, picks a Keys implementation by API level and hands both to restoreFrom.
 * restoreFrom decrypts the old entries with that Keys object, writes their encoding, a SHA-256
 * digest and an optional hex key file through one editor, and commits. wipe then resets the Keys
 * object, clears the old preferences and deletes a stale file. Failures reach the caller as
 * ApiException.
 */
package app.reflect

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.HexUtils
import java.io.IOException
import java.security.GeneralSecurityException
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.util.encoders.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class SecureStorageProvider(private val context: Context, private val listener: AnalyticsListener): KeyRecord {

    private val logger: Logger = LoggerFactory.getLogger(SecureStorageProvider::class.java)!!

    /**
     * Only whether this single entry exists decides if migration is due; its value is not used.
     */
    private fun isPresent(prefs: SharedPreferences): Boolean {
        val keyData = prefs.getString(StringDecoder.decodeString("",  0x4cdef91d.xor(CharCodesD.nextInt()).toChar(),  0x980404cf.toInt().xor(SplitMixRandom.nextInt()).toChar()), null)
        return keyData != null
    }

    // Copies the legacy key data into the new preferences; the old store is wiped once the copy is committed
    private fun restoreFrom(keyDataStorage: Keys, oldPrefs: SharedPreferences, newPrefs: SharedPreferences): Boolean {
        keyDataStorage.javaClass.simpleName
        val committed = try {
            val alias = oldPrefs.getString(StringDecoder.decodeString("",  0xba093eed.toInt().xor(CharCodesA.nextInt()).toChar(),  0x4cdef9aa.xor(CharCodesD.nextInt()).toChar()), null)
            // Ciphertext and IV are both read with CURRENT encoding plus the alias; a missing
            // entry passes null into EncryptedData.
            val decryptedData = keyDataStorage.decrypt(
                EncryptedData(
                oldPrefs.getString(StringDecoder.decodeString("",  0x98040416.toInt().xor(SplitMixRandom.nextInt()).toChar(),  0x4cdef9a5.xor(CharCodesD.nextInt()).toChar()), null),
                EncryptedData.Encoding.CURRENT,
                oldPrefs.getString(StringDecoder.decodeStringB("",  0x4cdef91b.xor(CharCodesD.nextInt()).toChar(),  0xba093e3f.toInt().xor(CharCodesA.nextInt()).toChar(),  0x980404cd.toInt().xor(SplitMixRandom.nextInt()).toChar()), null),
                EncryptedData.Encoding.CURRENT,
                        alias
            ))

            val editor = newPrefs.edit()
            editor.putString(StringDecoder.decodeString("",  0xaa995588.toInt().xor(XorShiftRandom.nextInt()).toChar(),  0xaa995513.toInt().xor(XorShiftRandom.nextInt()).toChar()), decryptedData.toEncodedString())

            var key = StringDecoder.decodeString("",  0x4cdef9f4.xor(CharCodesD.nextInt()).toChar(),  0xaa99551c.toInt().xor(XorShiftRandom.nextInt()).toChar())
            // SHA-256 over all decrypted parts, stored Base64-encoded
            val digest = SHA256Digest()
            // The stored digest depends on the order asIterable yields the parts as well as on
            // their bytes.
            for (bytes in decryptedData.asIterable()) {
                digest.update(bytes, 0, bytes.size)
            }
            // Sized by digestSize, which is 32 bytes for SHA-256.
            val hash = ByteArray(digest.digestSize)
            digest.doFinal(hash, 0)
            editor.putString(key, Base64.toBase64String(hash))


            key = StringDecoder.decodeStringB("",  0x4cdef938.xor(CharCodesD.nextInt()).toChar(),  0x98040459.toInt().xor(SplitMixRandom.nextInt()).toChar(),  0xaa995516.toInt().xor(XorShiftRandom.nextInt()).toChar())
            // The key file is optional: only when this entry exists is it decoded with LEGACY
            // encoding and the same alias and stored as hex; otherwise no such entry is written.
            oldPrefs.getString(key, null)?.let {
                val encodedIv = oldPrefs.getString(
                    StringDecoder.decodeString("",  0x4cdef9f1.xor(CharCodesD.nextInt()).toChar(),  0xaa99551d.toInt().xor(XorShiftRandom.nextInt()).toChar()), null
                )
                val keyFileContent = keyDataStorage.loadData(EncryptedData(
                    it,
                    EncryptedData.Encoding.LEGACY,
                    encodedIv,
                    EncryptedData.Encoding.LEGACY,
                    alias
                ))
                key = StringDecoder.decodeStringB("",  0xaa99556b.toInt().xor(XorShiftRandom.nextInt()).toChar(),  0x98040413.toInt().xor(SplitMixRandom.nextInt()).toChar(),  0x4cdef9a1.xor(CharCodesD.nextInt()).toChar())
                editor.putString(key, HexUtils.toHex(keyFileContent))
            }

            // Nothing reaches disk before this synchronous commit, so an earlier exception leaves
            // newPrefs unchanged; its Boolean becomes the try's value.
            editor.commit()
        } catch (e: Exception) { if (e is ApiException) wipe(keyDataStorage, oldPrefs); throw e }

        // Old data is wiped only after a successful commit. An ApiException inside the try also
        // wipes before rethrowing, while any other exception leaves the old store in place.
        if (committed) wipe(keyDataStorage, oldPrefs)
        return committed
    }

    @SuppressLint("ApplySharedPref")
    private fun wipe(keyDataStorage: Keys, oldPrefs: SharedPreferences) {
        // The Keys object is reset first, then the old preferences are cleared with a blocking
        // commit, which is why the lint check is suppressed.
        keyDataStorage.reset()
        oldPrefs.edit().clear().commit()
        DeviceInfoStore.deleteStaleFile(context, StringDecoder.decodeString("",  0xba093e74.toInt().xor(CharCodesA.nextInt()).toChar(),  0xaa995515.toInt().xor(XorShiftRandom.nextInt()).toChar()), logger)
    }

    private fun openPrefs(context: Context): SharedPreferences = context.getSharedPreferences(StringDecoder.decodeString("",  0x4cdef995.xor(CharCodesD.nextInt()).toChar(),  0x4cdef9a7.xor(CharCodesD.nextInt()).toChar()), Context.MODE_PRIVATE)

    override fun syncStatus(): KeyRecord.Status {
        val oldPrefs = openPrefs(context)
        // With no legacy entry there is nothing to migrate, so the status stays PENDING.
        if (!isPresent(oldPrefs)) return KeyRecord.Status.PENDING
        try {
            val newPrefs = encryptedPrefs(context)
            // From API 23 the Keys object is a KeystoreStorage over the old preferences; below
            // that a PrefsStore over the context is used.
            val keyDataStorage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) keystoreFor(oldPrefs) else defaultKeys()
            if (restoreFrom(keyDataStorage, oldPrefs, newPrefs)) return KeyRecord.Status.SYNCED
        } catch (e: Exception) { if (e is GeneralSecurityException || e is IOException) listener.trackEvent(StorageError(e, StorageError.Reason.DECRYPTION_FAILED)); throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e) }
        // Reached only when commit returned false.
        return KeyRecord.Status.FAILED
    }

    fun defaultKeys(): Keys = PrefsStore(ContextAdapter(context))

    fun keystoreFor(oldPrefs: SharedPreferences): Keys = KeystoreStorage(oldPrefs)

    @Throws(GeneralSecurityException::class, IOException::class)
    fun encryptedPrefs(context: Context): SharedPreferences {
        // Names are encrypted with deterministic AES256-SIV so entries can still be looked up by
        // name; values use AES256-GCM under an AES256-GCM master key.
        val masterKey = MasterKey.Builder(context, StringDecoder.decodeString("",  0x980404be.toInt().xor(SplitMixRandom.nextInt()).toChar(),  0xba093ebe.toInt().xor(CharCodesA.nextInt()).toChar())).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            context,
            StringDecoder.decodeStringB("",  0xaa995559.toInt().xor(XorShiftRandom.nextInt()).toChar(),  0x4cdef969.xor(CharCodesD.nextInt()).toChar(),  0x4cdef9a5.xor(CharCodesD.nextInt()).toChar()),
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

}

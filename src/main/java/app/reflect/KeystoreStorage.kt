/*
 * Encrypts and decrypts byte arrays with symmetric keys that are generated inside, and looked up
 * from, one lazily loaded KeyStore shared by all instances. wrapKeys derives a key name from an
 * id, fetches or creates that key through getKey, and runs the data through a fresh cipher from
 * createCipher. It returns the ciphertext together with the cipher's IV and the key name.
 * unwrapKey reverses this using the stored alias and IV. resolveAlias replaces the key under the
 * alternate name, and reset deletes the key of each KeyName and removes one preference entry.
 */
package app.reflect

import android.annotation.TargetApi
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import org.slf4j.LoggerFactory

/**
 * Data storage that encrypts data with keys generated in and kept by a [KeyStore].
 */
@TargetApi(Build.VERSION_CODES.M)
open class KeystoreStorage(private val prefs: SharedPreferences) : BaseStorage() {

    private val logger = LoggerFactory.getLogger(KeystoreStorage::class.java)!!

    // Devices below Android N whose manufacturer or brand matches get a smaller cipher buffer
    private val entries = listOf(
            Entry({
                // The predicate is true only below Android N when the manufacturer or brand equals
                // the given string, ignoring case; it runs once, when chunkSize is initialized.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N && listOf(Build.MANUFACTURER, Build.BRAND).any {
                    it.equals(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                            (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404a0.toInt()).toChar(),
                            (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404cf.toInt()).toChar()),
                            ignoreCase = true)
                }
            }, 2048)
    )

    /**
     * Picks the limit of the first entry whose check passes, so matching devices copy in 2048-byte
     * buffers and all others in 16384-byte ones. entries must be declared above this line, because
     * property initializers run in declaration order.
     */
    private val chunkSize = entries.firstOrNull { it.check() }?.limit ?: 16384

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun encryptWith(data: ByteArray, key: Key, keyName: String?): EncryptedData {
        try {
            // No IV is passed to init, so the IV used is read back from cipher.iv and stored with
            // the ciphertext; decryptWith needs exactly that IV.
            val cipher = createCipher()
            cipher.init(Cipher.ENCRYPT_MODE, key)

            val encrypted = cipher.transform(data)

            return EncryptedData(encrypted, cipher.iv, keyName)

        } catch (e: InvalidKeyException) {
            // The message joins the key name, algorithm, format and encoded length, or a fallback
            // text when key.encoded is null. Every exception thrown here is turned into an
            // ApiException by wrapKeys.
            throw RuntimeException(
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                            (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404ea.toInt()).toChar(),
                            (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a0).toChar()) +
                            keyName +
                            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9c9).toChar(),
                                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebe.toInt()).toChar()) +
                            key.algorithm +
                            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef90b).toChar(),
                                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995517.toInt()).toChar()) +
                            key.format +
                            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995562.toInt()).toChar(),
                                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995515.toInt()).toChar()) +
                            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040414.toInt()).toChar(),
                                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef90f).toChar(),
                                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995510.toInt()).toChar()) +
                            (key.encoded?.size?.toString() ?: u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef96d).toChar(),
                                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404c9.toInt()).toChar())),
                    e)
        } catch (e: GeneralSecurityException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun decryptWith(data: ByteArray, key: Key, keyIv: ByteArray): ByteArray {
        try {
            val cipher = createCipher()
            // keyIv must be the IV that encryptWith stored with this ciphertext, and key must be
            // the key that produced it. Security and stream errors are reported as
            // DATA_STORAGE_DECRYPTION_FAILED.
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(keyIv))

            return cipher.transform(data)

        } catch (e: GeneralSecurityException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: IOException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }
    }

    @Throws(IOException::class)
    private fun Cipher.transform(data: ByteArray): ByteArray {
        var cipherStream: CipherOutputStream? = null
        try {
            val input = ByteArrayInputStream(data)
            val cipherOutputStream = ByteArrayOutputStream()

            cipherStream = CipherOutputStream(cipherOutputStream, this)
            input.copyTo(cipherStream, chunkSize)
            input.close()
            cipherStream.close()
            // Clearing the reference after a successful close keeps the finally block from closing
            // the stream a second time.
            cipherStream = null

            return cipherOutputStream.toByteArray()
        } finally {
            // Close the cipher stream quietly when copying failed
            if (cipherStream != null) {
                try {
                    cipherStream.close()
                } catch (e: IOException) {
                }
            }
        }
    }

    override fun wrapKeys(data: ByteArray, keyId: String?): EncryptedData {
        try {
            // The name comes from keyId, with DEFAULT passed as the fallback. getKey generates the
            // key on first use, so the first encryption under a name also creates its key.
            val keyName = Keys.KeyName.defaultStorageKeyName(keyId, Keys.KeyName.DEFAULT)
            val key = getKey(keyName.name)
            return encryptWith(data, key, keyName.name)
        } catch (e: Exception) {
            // Any failure, including the RuntimeException raised in encryptWith, is reported as
            // DATA_STORAGE_ENCRYPTION_FAILED.
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        }
    }

    override fun unwrapKey(encryptedData: EncryptedData): ByteArray {
        try {
            // The alias stored with the data chooses the key, not a keyId. If that alias has no
            // key, getKey generates a new one, and decryption then runs with a key that did not
            // encrypt this data.
            val alias = encryptedData.alias
            val key = getKey(alias)

            return decryptWith(encryptedData.data, key, encryptedData.iv)
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }
    }

    override fun reset() {
        try {
            // deleteKey does nothing for absent aliases, so calling reset repeatedly is harmless.
            // The first deletion may trigger the lazy keystore load.
            for (key in Keys.KeyName.values()) {
                deleteKey(key.name)
            }
            // commit writes the removal synchronously before reset returns.
            prefs.edit().remove(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e91.toInt()).toChar(),
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa99554b.toInt()).toChar(),
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995517.toInt()).toChar())).commit()
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
    }

    override fun resolveAlias(keyId: String?): String {
        try {
            var keyName = Keys.KeyName.defaultStorageKeyName(keyId, Keys.KeyName.DEFAULT)

            // Switches to the name returned by other(), deletes any key under it, and immediately
            // generates a fresh key. Data previously encrypted under that alias can no longer be
            // decrypted.
            keyName = keyName.other()

            deleteKey(keyName.name)
            getKey(keyName.name)

            return keyName.name
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
    }

    override fun isReady(): Boolean {
        // Every KeystoreStorage instance reports not ready unless a subclass overrides this.
        return false
    }

    @Throws(UnrecoverableKeyException::class, NoSuchAlgorithmException::class, KeyStoreException::class,
            NoSuchProviderException::class, InvalidAlgorithmParameterException::class)
    open fun getKey(alias: String): Key {
        // Keystore entries need no password here, hence null. A key is reused only when it is
        // non-null and the alias is present; otherwise a new key is generated and stored under the
        // same alias.
        val key = keystore.getKey(alias, null)
        return if (key != null && keystore.containsAlias(alias))
            key
        else
            generateKey(alias)

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Throws(NoSuchProviderException::class, NoSuchAlgorithmException::class, InvalidAlgorithmParameterException::class)
    open fun generateKey(alias: String): Key {

        // The generator is obtained by algorithm and provider name. The Builder's block mode and
        // padding must match the transformation in createCipher, or cipher init fails.
        val keyGenerator = KeyGenerator.getInstance(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e7f.toInt()).toChar(),
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404ce.toInt()).toChar()),
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e92.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa99550f.toInt()).toChar(),
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404cd.toInt()).toChar()))

        // Keys are usable for both encryption and decryption without user authentication.
        // Randomized encryption is not required, so a caller-supplied IV is accepted at
        // decryption. A key generated from a KeyGenParameterSpec is kept by the provider under
        // alias, which is how getKey finds it later.
        keyGenerator.init(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                                (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa9955eb.toInt()).toChar(),
                                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebb.toInt()).toChar()))
                        .setEncryptionPaddings(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                                (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404c0.toInt()).toChar(),
                                (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9aa).toChar()))
                        .setUserAuthenticationRequired(false)
                        .setRandomizedEncryptionRequired(false)
                        .setKeySize(keySize)
                        .build())

        return keyGenerator.generateKey()
    }

    open fun hasKey(alias: String): Boolean {
        var has: Boolean

        try {
            // A KeyStoreException, such as one from an unloaded keystore, counts as the alias
            // being absent.
            has = keystore.containsAlias(alias)
        } catch (e: KeyStoreException) {
            has = false
        }

        return has
    }

    open fun deleteKey(alias: String) {
        // Deletion failures are swallowed, so callers cannot tell whether the entry is gone.
        if (hasKey(alias))
            try {
                keystore.deleteEntry(alias)
            } catch (e: KeyStoreException) {
            }

    }

    @Throws(NoSuchPaddingException::class, NoSuchAlgorithmException::class)
    open fun createCipher(): Cipher {
        return Cipher.getInstance(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093eb2.toInt()).toChar(),
                (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a7).toChar()))
    }

    /**
     * check decides whether the device matches; limit is the buffer size used for cipher streaming
     * when it does.
     */
    data class Entry constructor(val check: () -> Boolean, val limit: Int)

    companion object {

        private val keyAlias = u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404af.toInt()).toChar(),
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093eb6.toInt()).toChar(),
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebb.toInt()).toChar())

        private val keyStoreType = u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa9955be.toInt()).toChar(),
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093eb1.toInt()).toChar())

        /**
         * Key length in bits, passed to setKeySize when keys are generated.
         */
        private const val keySize = 128

        /**
         * Created on the first access from any instance. Kotlin's default lazy synchronizes
         * initialization, and an initializer that throws is retried on the next access.
         */
        private val keystore: KeyStore by lazy { createKeyStore() }

        private fun createKeyStore(): KeyStore {
            try {
                val keyStore = KeyStore.getInstance(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef93f).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a1).toChar()))
                // Loading with null initializes the keystore without an input stream; getKey,
                // containsAlias and deleteEntry need this first. Any failure is reported as
                // DATA_STORAGE_DECRYPTION_FAILED, whichever operation triggered it.
                keyStore.load(null)
                return keyStore
            } catch (e: Exception) {
                throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
            }
        }
    }

}

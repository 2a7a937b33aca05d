/*
 * Moves up to three string values out of a plain private preferences file into an encrypted one
 * and reports the outcome as a KeyRecord status. syncStatus runs migrate, which checks the plain
 * file for data, builds the encrypted store, stages each value on both editors through moveValue,
 * then commits encrypted before plain. It returns SYNCED when both commits succeed, FAILED when
 * either returns false, and PENDING when nothing was found or an exception was thrown.
 */
package app.reflect

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.io.IOException
import java.security.GeneralSecurityException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A [KeyRecord] which moves values from plain shared preferences into Android's [EncryptedSharedPreferences].
 */
class EncryptedKeyStore(
    private val context: Context,
    private val errorListener: AnalyticsListener,
) : KeyRecord {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(Companion::class.java)

        @JvmField
        val TAG = _s(CONSTANT_WDPZKWRF)
    }

    @SuppressLint("ApplySharedPref")
    private fun migrate(): KeyRecord.Status {
        val legacyPrefs = legacyPrefs(context)

        // Values in the plain (unencrypted) preferences are moved to the encrypted ones
        if (hasLegacyData(legacyPrefs)) {
            try {
                // Create EncryptedSharedPreferences
                val encryptedPrefs = createEncryptedPrefs(context)

                // Grab data from legacy (old) preferences
                val encryptedPrefsEditor = encryptedPrefs.edit()
                val legacyPrefsEditor = legacyPrefs.edit()
                moveValue(_s(CONSTANT_HSUHQNFL), legacyPrefs, legacyPrefsEditor, encryptedPrefsEditor)
                moveValue(_s(CONSTANT_KUDNDJFE), legacyPrefs, legacyPrefsEditor, encryptedPrefsEditor)
                moveValue(_s(CONSTANT_QAZGLQMN), legacyPrefs, legacyPrefsEditor, encryptedPrefsEditor)

                // Commit changes to both storage types; the legacy values go only once the encrypted ones are stored.
                if (!encryptedPrefsEditor.commit() || !legacyPrefsEditor.commit()) {
                    return KeyRecord.Status.FAILED
                }

                // Migration successful
                return KeyRecord.Status.SYNCED
            } catch (e: Exception) {
                // Other exception types are swallowed without a report; every caught exception
                // falls through to PENDING.
                if (e is GeneralSecurityException || e is IOException) {
                    errorListener.trackEvent(StorageError(e, StorageError.Reason.MIGRATION_FAILED))
                }
            }
        }

        // Nothing was migrated
        return KeyRecord.Status.PENDING
    }

    private fun moveValue(
        key: String,
        legacyPrefs: SharedPreferences,
        legacyPrefsEditor: SharedPreferences.Editor,
        encryptedPrefsEditor: SharedPreferences.Editor
    ) {
        // A missing key changes neither editor, so staging all three keys is harmless when some
        // are absent.
        legacyPrefs.getString(key, null)?.let { value ->
            encryptedPrefsEditor.putString(key, value)
            legacyPrefsEditor.remove(key)
        }
    }

    private fun legacyPrefs(context: Context) =
        context.getSharedPreferences(_s(CONSTANT_SLJRAFLV), Context.MODE_PRIVATE)

    /**
     * True when at least one of these three entries holds a string; otherwise migrate never builds
     * the encrypted store.
     */
    private fun hasLegacyData(legacyPrefs: SharedPreferences) =
        legacyPrefs.getString(_s(CONSTANT_BNEPCTJL), null) != null ||
                legacyPrefs.getString(_s(CONSTANT_TSXJCHUG), null) != null ||
                legacyPrefs.getString(_s(CONSTANT_UZDOMTHT), null) != null

    @Throws(ApiException::class)
    override fun syncStatus(): KeyRecord.Status {
        // Nothing is cached, so each call repeats the check and any migration.
        return migrate()
    }

    @Throws(GeneralSecurityException::class, IOException::class)
    fun createEncryptedPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context, _s(CONSTANT_SYXCEOTW))
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Names use deterministic AES256-SIV so a key always maps to the same stored entry; values
        // use AES256-GCM.
        return EncryptedSharedPreferences.create(
            context,
            _s(CONSTANT_KNYCTRKR),
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}

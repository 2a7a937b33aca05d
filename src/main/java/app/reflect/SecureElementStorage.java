/*
 * Builds a secure element connection for the Seos applet. openConnection creates encrypted shared
 * preferences, wraps them in a credential store and pairs that store with a SeosSession on the
 * stored context. createPreferences protects the preferences with an AES256-GCM master key. Any
 * failure is first reported to the optional listener, then thrown as an ApiException with
 * INTERNAL_ERROR.
 */
package app.reflect;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureElementStorage {

    private final static Logger logger = LoggerFactory.getLogger(SecureElementStorage.class);
    private final Context context;

    public SecureElementStorage(Context context) {
        this.context = context;
    }

    public SecureElementConnection openConnection(final AnalyticsListener errorListener) {
        ContextAdapter applicationContext = new ContextAdapter(context);

        // If this call fails, the exception leaves openConnection before the credential store or
        // session is built.
        SharedPreferences sharedPreferences = createPreferences(context, errorListener);

        PreferenceCredentialStore credentialStore = new PreferenceCredentialStore(sharedPreferences, errorListener);

        SeosSession seosInterface = new SeosSession(applicationContext);

        return new SeosSecureElementConnection(seosInterface, credentialStore);
    }

    public SharedPreferences createPreferences(Context context, final AnalyticsListener errorListener) throws ApiException {
        try {

            MasterKey masterKey = new MasterKey.Builder(context,

                    StringDecoder.decodeString("", (char) (SplitMixRandom.nextInt() ^ 0x980404da), (char) (CharCodes.nextInt() ^ 0xaa99551c)))
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // Key names use AES256-SIV, which is deterministic, so a given name always maps to the
            // same stored entry; values use AES256-GCM.
            return EncryptedSharedPreferences.create(
                    context,

                    StringDecoder.decodeString("", (char) (CharCodes.nextInt() ^ 0xaa99553b), (char) (CharCodes.nextInt() ^ 0xaa995517)),

                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

        } catch (GeneralSecurityException | IOException e) {
            // The listener is optional: with null, the failure is only thrown, not reported.
            if (errorListener != null) {
                errorListener.trackEvent(new StorageError(e, StorageError.Reason.PREFERENCES_CREATION_FAILED));
            }

            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e);
        }
    }

    public static int fortyTwoValue() {
        return 42;
    }

    public static int twoValue() {
        return 2;
    }

    public static int threshold = 54;
    public static int base = 0;
    public static int modulus = 2;
    public static int phase = 1;

}

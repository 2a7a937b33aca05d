// Replacement for androidx.security:security-crypto's MasterKey (not served here): the called members only, doing the real work.
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for {@code MasterKey} of androidx.security:security-crypto, which is not served here: only the members
 * this project calls. The AES-256 key is made with the JDK's {@link KeyGenerator} the first time its alias is built
 * and kept in an app-private preferences file under that alias (the library keeps it in the Android Keystore).
 */
public final class MasterKey {

    private static final String KEY_FILE = "androidx.security.crypto.master_keys";

    public enum KeyScheme {
        AES256_GCM
    }

    private final SecretKey key;

    private MasterKey(SecretKey key) {
        this.key = key;
    }

    SecretKey getKey() {
        return key;
    }

    public static final class Builder {

        private final Context context;
        private final String keyAlias;

        public Builder(Context context, String keyAlias) {
            this.context = context;
            this.keyAlias = keyAlias;
        }

        public Builder setKeyScheme(KeyScheme keyScheme) {
            return this;
        }

        public MasterKey build() throws GeneralSecurityException, IOException {
            SharedPreferences keys = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
            String stored = keys.getString(keyAlias, null);
            if (stored == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
                if (!keys.edit().putString(keyAlias, stored).commit()) {
                    throw new IOException("Master key " + keyAlias + " could not be stored");
                }
            }
            return new MasterKey(new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES"));
        }
    }
}

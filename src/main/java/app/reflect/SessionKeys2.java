package app.reflect;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Key source of an in-memory secure element (SeConnectionFactory): a random AES key that lives as long as
 * this object, like the vault it protects.
 */
public class SessionKeys2 extends AbstractAesCbcCipher {

    private byte[] key = newKey();

    private static byte[] newKey() {
        // 16 bytes: an AES-128 key.
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }

    @Override
    public byte[] deriveKey() {
        // A copy, so callers cannot change the key held here.
        return Arrays.copyOf(key, key.length);
    }

    @Override
    public void onKeyReset() {
        // After a reset, data encrypted under the old key can no longer be decrypted with this
        // source.
        key = newKey();
    }
}

package app.reflect;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * Encryption of stored key data: single blobs are wrapped and unwrapped under a key alias, lists of blocks are
 * stored as one encrypted blob.
 */
public interface Keys {

    boolean isReady();

    void reset();

    EncryptedData wrapKeys(byte[] clearKeys, String alias) throws ApiException;

    byte[] unwrapKey(EncryptedData keys) throws ApiException;

    String resolveAlias(String keyId);

    byte[][] decrypt(EncryptedData encryptedData) throws ApiException;

    EncryptedData storeData(byte[][] encodedCerts, String alias) throws ApiException;

    byte[] loadData(EncryptedData encryptedData) throws ApiException;

    /**
     * The aliases of the keys kept in the key store.
     */
    enum KeyName {
        DEFAULT,
        RENEWED;

        /** The key name that {@code keyId} names, or {@code fallback} if it names none. */
        public static KeyName defaultStorageKeyName(String keyId, KeyName fallback) {
            // Matched by exact, case-sensitive name; a null keyId matches nothing and gives
            // fallback.
            for (KeyName keyName : values()) {
                if (keyName.name().equals(keyId)) {
                    return keyName;
                }
            }
            return fallback;
        }

        /** The other alias, the one a key is renewed under. */
        public KeyName other() {
            // Swaps between the two aliases, so other().other() is the name itself.
            return this == DEFAULT ? RENEWED : DEFAULT;
        }
    }
}

/*
 * Encrypts and decrypts key material with a secret derived from the injected AbstractAesCbcCipher,
 * keeping a random IV beside the ciphertext in EncryptedData. wrapKeys and unwrapKey each derive
 * the secret afresh and zero it after use. isReady, reset and resolveAlias return fixed results.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrefsStore extends BaseStorage implements Keys {

    private static final Logger LOG = LoggerFactory.getLogger(PrefsStore.class);

    private final AbstractAesCbcCipher keyStore;

    public PrefsStore(AbstractAesCbcCipher keyStore) {
        this.keyStore = keyStore;
    }


    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void reset() {
    }

    @Override
    public EncryptedData wrapKeys(byte[] clearKeys, String alias) throws ApiException {
        byte[] secret = keyStore.deriveKey();

        // A derived secret equal to the cipher's default key is refused before any encryption
        // happens.
        if (Arrays.equals(AbstractAesCbcCipher.defaultKey, secret)) {
            throw new SecurityException(
                    StringCodec.decode("",
                            (char) (MaskSeed.seed() ^ 0x9804045b),
                            (char) (MaskSalt.salt() ^ 0xaa99553d),
                            (char) (MaskBase.base() ^ 0x4cdef9a3)));
        }

        // A fresh 16-byte IV is made per call; unwrapKey reads it back through getIv, so the same
        // EncryptedData must be passed there.
        byte[] iv = AesEaxCrypto.randomBytes(16);
        byte[] encryptedKeys = AesEaxCrypto.encrypt(clearKeys, secret, iv);

        Arrays.fill(secret, (byte) 0);

        return new EncryptedData(encryptedKeys, iv, null);
    }

    @Override
    public byte[] unwrapKey(EncryptedData keys) throws ApiException {
        // The secret is derived again rather than kept in a field, and must equal the one used
        // when wrapping.
        byte[] secret = keyStore.deriveKey();
        byte[] iv = keys.getIv();
        byte[] ciphertext = keys.getData();

        byte[] result = AesEaxCrypto.decrypt(ciphertext, secret, iv);

        Arrays.fill(secret, (byte) 0);

        return result;
    }

    @Override
    public String resolveAlias(String pubKeyId) {
        return null;
    }

}

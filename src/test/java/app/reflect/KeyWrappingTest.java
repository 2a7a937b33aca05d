/*
 * Builds PrefsStore over a device key whose deriveKey returns fixed bytes, then checks that
 * wrapping round-trips, that another key or a changed ciphertext bit is refused, that the default
 * key is refused for wrapping, and that stored blocks decrypt unchanged. The last test generates a
 * key pair in KeyContext over two card key holders and checks the size of the public key's group
 * order.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

/** Wrapping and unwrapping of stored keys by {@link PrefsStore} (AES-EAX under the device key). */
public class KeyWrappingTest {

    /**
     * deriveKey returns a fresh copy on each call, so wiping a derived key cannot change the bytes
     * the test holds; onKeyReset does nothing.
     */
    private static AbstractAesCbcCipher deviceKey(byte[] key) {
        return new AbstractAesCbcCipher() {
            @Override
            public byte[] deriveKey() {
                return key.clone();
            }

            @Override
            public void onKeyReset() {
            }
        };
    }

    /**
     * Each test gets a new random 128-bit device key.
     */
    private final PrefsStore store = new PrefsStore(deviceKey(AesEaxCrypto.randomBytes(16)));
    private final byte[] keys = "secondary key material".getBytes();

    @Test
    public void unwrappingReturnsTheWrappedKeys() {
        EncryptedData wrapped = store.wrapKeys(keys, null);

        // The wrapped bytes must differ from the plaintext.
        assertFalse(Arrays.equals(keys, wrapped.getData()));
        assertArrayEquals(keys, store.unwrapKey(wrapped));
    }

    @Test
    public void keysWrappedUnderAnotherDeviceKeyOrAlteredAreRefused() {
        EncryptedData wrapped = store.wrapKeys(keys, null);
        PrefsStore otherDevice = new PrefsStore(deviceKey(AesEaxCrypto.randomBytes(16)));
        // Unwrapping under a different random key fails with ApiException.
        assertThrows(ApiException.class, () -> otherDevice.unwrapKey(wrapped));

        byte[] altered = wrapped.getData().clone();
        // Flipping the lowest bit of the first ciphertext byte must also be refused.
        altered[0] ^= 1;
        assertThrows(ApiException.class, () -> store.unwrapKey(new EncryptedData(altered, wrapped.getIv(), null)));
    }

    @Test
    public void theDefaultKeyIsNeverUsedForWrapping() {
        PrefsStore unprotected = new PrefsStore(deviceKey(AbstractAesCbcCipher.defaultKey));
        // Wrapping under the default key is refused with SecurityException before any data is
        // produced.
        assertThrows(SecurityException.class, () -> unprotected.wrapKeys(keys, null));
    }

    @Test
    public void storedBlocksDecryptToTheSameBlocks() {
        byte[] block = new byte[512];
        // One 512-byte block filled with 0x61.
        Arrays.fill(block, (byte) 0x61);

        byte[][] blocks = store.decrypt(store.storeData(new byte[][]{block}, null));

        assertEquals(1, blocks.length);
        assertArrayEquals(block, blocks[0]);
    }

    @Test
    public void aKeyPairOnGivenCardKeysIsGeneratedAtTheirSize() {
        KeyContext pair = new KeyContext((CardPublicKey) KeyHolderFactory.createHolder((byte) 11, (short) 128, false),
                (CardPrivateKey) KeyHolderFactory.createHolder((byte) 12, (short) 128, false));
        pair.generateKeys();

        ECPublicKeyParameters key = (ECPublicKeyParameters) ((KeyHolderFactory.CardKey) pair.getPublicKey()).getKey();
        // Holders made with size 128 give a generated public key whose group order is 128 bits
        // long.
        assertEquals(128, key.getParameters().getN().bitLength());
    }
}

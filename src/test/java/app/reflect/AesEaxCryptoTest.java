package app.reflect;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

public class AesEaxCryptoTest {

    private final byte[] key = AesEaxCrypto.randomBytes(16);
    private final byte[] nonce = AesEaxCrypto.randomBytes(16);

    @Test
    public void decryptReturnsWhatWasEncrypted() {
        byte[] plain = "stored credential".getBytes();
        byte[] sealed = AesEaxCrypto.encrypt(plain, key, nonce);
        assertArrayEquals(plain, AesEaxCrypto.decrypt(sealed, key, nonce));
    }

    @Test
    public void tamperedOrWronglyBoundDataIsRefused() {
        byte[] sealed = AesEaxCrypto.encrypt(new byte[]{1, 2, 3}, key, nonce);
        assertThrows(ApiException.class, () -> AesEaxCrypto.decrypt(sealed, key, AesEaxCrypto.randomBytes(16)));
        sealed[0] ^= 1;
        assertThrows(ApiException.class, () -> AesEaxCrypto.decrypt(sealed, key, nonce));
    }
}

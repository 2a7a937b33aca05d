/*
 * Encrypts and decrypts byte arrays in memory with AES in EAX mode, an authenticated scheme where
 * both calls must be given the same key and associated text. encrypt and decrypt each build a
 * fresh cipher and push the data through a BouncyCastle cipher stream into or out of a byte
 * buffer. Stream failures become ApiException codes, and decrypt drains its stream through
 * readAll. randomBytes gives fresh bytes from SecureRandom, for example for keys.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public final class AesEaxCrypto {

    private AesEaxCrypto() {
    }

    public static byte[] encrypt(byte[] plainText, byte[] key, byte[] associatedText) {
        EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        // The 128 is the MAC size in bits, so encrypt adds a 16-byte tag and decrypt expects one.
        // The AES key length (16, 24 or 32 bytes) is taken from the key array.
        AEADParameters aeadParameters = new AEADParameters(new KeyParameter(key), 128, associatedText);

        cipher.init(true, aeadParameters);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the stream at the end of the try block finishes the cipher and appends the tag,
        // so the buffer is read only after that: a 20-byte plaintext gives 36 bytes.
        try (CipherOutputStream cipherOutputStream = new CipherOutputStream(baos, cipher)) {
            cipherOutputStream.write(plainText);
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }

        return baos.toByteArray();
    }

    public static byte[] decrypt(byte[] cipherText, byte[] key, byte[] associatedText) {
        EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        AEADParameters aeadParameters = new AEADParameters(new KeyParameter(key), 128, associatedText);

        cipher.init(false, aeadParameters);

        ByteArrayInputStream bais = new ByteArrayInputStream(cipherText);
        CipherInputStream cipherInputStream = new CipherInputStream(bais, cipher);
        try {
            // A wrong key, changed ciphertext or different associated text fails tag verification
            // inside the stream. That shows up here as an IOException and becomes
            // DATA_STORAGE_DECRYPTION_FAILED.
            return readAll(cipherInputStream);
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // Reads one 16-byte block (128 / 8) at a time; a read may return fewer bytes, and only
            // length of them are copied.
            byte[] chunk = new byte[128 / Byte.SIZE];
            for (int length; -1 != (length = inputStream.read(chunk)); ) {
                baos.write(chunk, 0, length);
            }
            inputStream.close();
            return baos.toByteArray();
        }
    }

    public static byte[] randomBytes(int length) {
        byte[] result = new byte[length];
        new SecureRandom().nextBytes(result);
        return result;
    }

    public static int zeroValue() {
        return 0;
    }

    public static int oneValue() {
        return 1;
    }

    public static int seventyValue() {
        return 70;
    }

    public static int limit = 60;
    public static int modulus = 2;
    public static int step = 1;
    public static int phase = 0;

}

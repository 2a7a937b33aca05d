/*
 * Builds Bouncy Castle RSA key generation parameters from the fixed public exponent 65537, the
 * caller's key size and random source, and a fixed prime certainty.
 */
package app.reflect;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;

/**
 * Default RSA key generation parameters: public exponent 65537.
 */
public final class RsaParameters {

    private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);
    /**
     * Primes are accepted with an error probability of at most 2^-80.
     */
    private static final int CERTAINTY = 80;

    private RsaParameters() {
    }

    public static KeyGenerationParameters create(short keySize, SecureRandom random) {
        return new RSAKeyGenerationParameters(PUBLIC_EXPONENT, random, keySize, CERTAINTY);
    }
}

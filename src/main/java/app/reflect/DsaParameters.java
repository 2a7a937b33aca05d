package app.reflect;

import java.security.SecureRandom;

import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;

/**
 * Default DSA key generation parameters: a fresh domain (p, q, g) of the key size.
 */
public final class DsaParameters {

    /**
     * Each prime is accepted with an error chance of at most 2^-80.
     */
    private static final int CERTAINTY = 80;

    private DsaParameters() {
    }

    public static KeyGenerationParameters create(short keySize, SecureRandom random) {
        DSAParametersGenerator generator = new DSAParametersGenerator();
        generator.init(keySize, CERTAINTY, random);
        // The same random drives both the prime search for the domain and later key generation.
        // Each call searches for new primes.
        return new DSAKeyGenerationParameters(random, generator.generateParameters());
    }
}

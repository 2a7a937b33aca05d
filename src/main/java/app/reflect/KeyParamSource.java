package app.reflect;

import java.security.SecureRandom;

import org.bouncycastle.crypto.KeyGenerationParameters;

/**
 * A card public key that supplies the parameters (modulus size, domain) of the pair generated for it, or
 * null to leave the defaults.
 */
public interface KeyParamSource {

    /**
     * random is the source the returned parameters are built with.
     */
    KeyGenerationParameters createParameters(SecureRandom random);
}

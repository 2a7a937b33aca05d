package app.reflect;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

/**
 * A card key that holds generated key material.
 */
public interface KeyContainer {

    /**
     * Replaces any key already set; CardKey keeps only the last one.
     */
    void setKey(AsymmetricKeyParameter key);
}

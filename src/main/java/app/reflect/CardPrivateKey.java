package app.reflect;

/**
 * A private key of the card runtime (as Java Card's PrivateKey): its key holder type (4..12).
 */
public interface CardPrivateKey {

    /**
     * This is a key holder type in 4..12, numbered as in CardPublicKey.
     */
    byte getAlgorithmType();
}

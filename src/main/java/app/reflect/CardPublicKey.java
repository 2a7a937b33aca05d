package app.reflect;

/**
 * A public key of the card runtime (as Java Card's PublicKey): its key holder type (4..12, Java Card
 * KeyBuilder numbering) and size in bits.
 */
public interface CardPublicKey {

    byte getAlgorithmType();

    /**
     * The size is in bits: type 5 with 256 selects secp256r1 in EcParameters.
     */
    short getKeySize();
}

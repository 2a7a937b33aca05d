package app.reflect;

/**
 * A generator of random bytes (as Java Card's RandomData): it fills caller buffers and takes extra seed material.
 */
public abstract class RandomSourceBase {

    /**
     * Fills length bytes of target, starting at offset.
     */
    public abstract void fill(byte[] target, short offset, short length) throws CardException;

    public abstract void seed(byte[] seedValue, short seedOffset, short seedLength);
}

/*
 * Produces random bytes from a java.security.SecureRandom, and each call works through a temporary
 * array sized to the requested length.
 */
package app.reflect;

import java.security.SecureRandom;

public class SecureRandomSource extends RandomSourceBase {

    private SecureRandom random;

    public SecureRandomSource() {
        this.random = new SecureRandom();
    }

	@Override
	public void fill(byte[] target, short offset, short length)
			throws CardException  {
	    // The random bytes are generated into a temporary array first and then copied into target
	    // starting at offset.
	    byte[] bytes = new byte[length];
	    this.random.nextBytes(bytes);
	    for (int i = 0; i < length; i++) {
	        target[offset + i] = bytes[i];
	    }
	}

	@Override
	public void seed(byte[] seedValue, short seedOffset, short seedLength) {
	    byte[] bytes = new byte[seedLength];
	    for (int i = 0; i < seedLength; i++) {
	        bytes[i] = seedValue[seedOffset + i];
	    }
        this.random.setSeed(bytes);
	}
}

/*
 * Random filling and generation into byte buffers at given offsets.
 */
package app.reflect;

public interface RandomSource extends CardPublicKey, PublicKeyExtension {

	void fill(byte[] target, short offset, short length)
			throws CardException;

	short generate(byte[] target, short offset)
			throws CardException;
}

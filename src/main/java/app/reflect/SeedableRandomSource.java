/*
 * Filling seed material from a buffer and reading a seed back out to another.
 */
package app.reflect;

public interface SeedableRandomSource extends CardPrivateKey, PrivateKeyExtension {

	void fillSeed(byte[] seedSource, short srcOffset, short seedLength)
			throws CardException;

	short readSeed(byte[] exportBuffer, short exportOffset)
			throws CardException;
}

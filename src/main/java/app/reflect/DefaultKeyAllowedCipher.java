package app.reflect;

/**
 * Marks an AbstractAesCbcCipher that may work with the built-in default key.
 */
public interface DefaultKeyAllowedCipher {
}

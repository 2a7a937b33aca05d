package app.reflect;

/**
 * A private key whose components are set from and read into caller buffers (see {@link SeedableRandomSource}).
 */
public interface PrivateKeyExtension {
}

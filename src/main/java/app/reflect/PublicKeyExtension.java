package app.reflect;

/**
 * A public key whose components are set from and read into caller buffers (see {@link RandomSource}).
 */
public interface PublicKeyExtension {
}

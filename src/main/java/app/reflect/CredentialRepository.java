package app.reflect;

/**
 * Contract for reading and replacing the current credential state.
 */
public interface CredentialRepository {

    /**
     * Returns the current credential snapshot.
     */
    CredentialSnapshot load();

    /**
     * Replaces the current state with one built from the given byte arrays.
     *
     * @return {@code true} if the state was replaced
     */
    boolean update(byte[][] blocks);

    /**
     * Resets the credential state to an empty snapshot.
     */
    void clear();
}

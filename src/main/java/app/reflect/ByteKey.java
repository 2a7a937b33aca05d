package app.reflect;

/**
 * A byte pattern that {@link StreamSearcher} looks for.
 */
public class ByteKey {

    /**
     * The caller's array is kept, not copied, so changing that array changes the pattern searched
     * for.
     */
    public final byte[] bytes;

    public ByteKey(byte[] bytes) {
        this.bytes = bytes;
    }
}

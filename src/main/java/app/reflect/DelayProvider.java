package app.reflect;

/**
 * The delay between two attempts of a scheduled task.
 */
public final class DelayProvider {

    private static final long DELAY_MS = 1000L;

    private DelayProvider() {
    }

    /**
     * The same 1000 ms is used for every attempt; it does not grow with retries.
     */
    public static long getDelay() {
        return DELAY_MS;
    }
}

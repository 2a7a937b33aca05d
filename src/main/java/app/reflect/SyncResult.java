package app.reflect;

/**
 * The result of a {@link QueueTask}: it tells the caller how the task went.
 */
public interface SyncResult {

    /**
     * Tells the caller the task is over.
     */
    void notifyCompleted();

    boolean isSuccessful();
}

package app.reflect;

/**
 * The result of a task that has no one to tell.
 */
public class ConstantResult implements SyncResult {

    private final boolean success;

    public ConstantResult(boolean success) {
        this.success = success;
    }

    /**
     * There is nothing to notify; the result is fixed at construction.
     */
    @Override
    public void notifyCompleted() {
    }

    @Override
    public boolean isSuccessful() {
        return success;
    }
}

package app.reflect;

/**
 * A task run on the SDK's task queue ({@link SyncCallback}); its result is delivered on the callback executor.
 */
public interface QueueTask {

    /**
     * Runs on the queue thread; the returned result is delivered afterwards on the callback
     * executor.
     */
    SyncResult resolve();
}

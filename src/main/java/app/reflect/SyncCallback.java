package app.reflect;

/**
 * The SDK's task queue. {@link #submit} runs a task only when no submitted task is running, {@link #post} runs
 * it in any case, {@link #schedule} retries it after a delay until the queue is free.
 */
public interface SyncCallback {

    boolean isBusy();

    /**
     * A task submitted while another runs is not run.
     */
    void submit(QueueTask queueTask);

    void post(QueueTask queueTask);

    void schedule(QueueTask queueTask);
}

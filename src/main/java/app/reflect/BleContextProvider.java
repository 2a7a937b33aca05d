package app.reflect;

/**
 * Runs a {@link Runnable} after a delay, and drops a pending run.
 */
public interface BleContextProvider {

    /**
     * Runs the task once the delay has elapsed; a run of the same task that is still pending is dropped first.
     */
    void schedule(Runnable task, long delayMillis);

    /**
     * Drops the pending run of task, if there is one.
     */
    void cancel(Runnable task);
}

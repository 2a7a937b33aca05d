package app.reflect;

/**
 * The BLE thread's scheduler, as the BLE classes call it: the same {@link TaskExecutor} under the names its callers
 * use.
 */
public interface BleContextProvider extends TaskExecutor {

    default void schedule(Runnable task) {
        schedule(task, 0L);
    }

    default void post(Runnable task) {
        schedule(task, 0L);
    }

    default void postDelayed(Runnable task, long delayMillis) {
        schedule(task, delayMillis);
    }

    default void scheduleDelayedDefault(Runnable task, long delayMillis) {
        schedule(task, delayMillis);
    }

    default void cancel(Runnable task) {
        remove(task);
    }
}

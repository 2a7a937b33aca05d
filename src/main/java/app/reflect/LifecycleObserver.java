package app.reflect;

/**
 * A {@link ResultListener} of timers that report their own elapsed state.
 */
public interface LifecycleObserver<T> extends ResultListener<T> {
}

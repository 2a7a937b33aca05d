package app.reflect;

/**
 * Receives the result a {@link DelayedTask} delivers when its delay has elapsed.
 */
public interface ResultListener<T> {
    /**
     * Called once with the delivered result.
     */
    void onResult(T result);
}

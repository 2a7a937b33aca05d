package app.reflect;

/**
 * A {@link ResultListener} of a {@link DelayedTask}, under the name its implementers use.
 */
public interface DelayedTaskListener<T> extends ResultListener<T> {
}

package app.reflect;

/**
 * A value together with the time in milliseconds it stands for.
 */
public class TimedValue<T> {
    private final T value;
    private final long elapsed;

    /**
     * The elapsed time is stored as given, with no check on its range.
     */
    public TimedValue(T value, long elapsed) {
        this.value = value;
        this.elapsed = elapsed;
    }

    public T getValue() {
        return value;
    }

    public long getElapsed() {
        return elapsed;
    }
}

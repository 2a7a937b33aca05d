package app.reflect;

/**
 * A GATT operation reported a failure status.
 */
public class GattException extends RuntimeException {
    /**
     * Fixed at construction; false means the connection must not be tried again.
     */
    private final boolean retry;

    public GattException(String message, boolean retry) {
        super(message);
        this.retry = retry;
    }

    /**
     * @return whether the connection may be tried again
     */
    public boolean isRetry() {
        return retry;
    }
}

package app.reflect;

/**
 * An HTTP exchange with a server failed.
 */
public class EndpointIoException extends Exception {

    /**
     * This is a checked exception, so callers must catch or declare it.
     */
    public EndpointIoException(String message) {
        super(message);
    }

    public EndpointIoException(String message, Throwable cause) {
        super(message, cause);
    }
}

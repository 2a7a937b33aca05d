package app.reflect;

/**
 * The request of an {@link HttpContent} failed, or the server answered 503.
 */
public class ApiException2 extends EndpointIoException {

    public ApiException2(String message) {
        super(message);
    }

    /**
     * Keeps the failure behind the request as the cause.
     */
    public ApiException2(String message, Throwable cause) {
        super(message, cause);
    }
}

package app.reflect;

/**
 * An {@link ApiEnvironment} with no pinning and the given timeouts in milliseconds.
 */
public class DefaultApiEnvironment extends ApiEnvironment {

    public DefaultApiEnvironment(int connectTimeout, int readTimeout, int writeTimeout) {
        super(connectTimeout, readTimeout, writeTimeout);
    }
}

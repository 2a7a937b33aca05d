/*
 * Builds secure-element connections, each from a fresh SeosSession, transport, SessionKeys2 and
 * StateHolder, so returned connections share no objects.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

public final class SeConnectionFactory {

    private SeConnectionFactory() {
    }

    public static SecureElementConnection createConnection() {
        return new SeosSecureElementConnection(
                new SeosSession(new SecureElementTransport(), new SessionKeys2()),
                new StateHolder());
    }

    /**
     * Builds the same object graph as createConnection, with new instances on each call.
     */
    public static SecureElementConnection createConnectionFor(String id) {
        return new SeosSecureElementConnection(
                new SeosSession(new SecureElementTransport(), new SessionKeys2()),
                new StateHolder());
    }
}

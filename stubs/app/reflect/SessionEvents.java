// Stand-in for the secure element device: part of the software secure element (SeosSession, SecureElementTransport, EncryptedPageStore, SessionEvents), written together with the Seos library stand-in in stubs/.
package app.reflect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the secure element device: what the software secure element reports when a session starts
 * and ends. The default only logs.
 */
public class SessionEvents {

    private static final Logger logger = LoggerFactory.getLogger(SessionEvents.class);

    public static SessionEvents defaultEvent() {
        return new SessionEvents();
    }

    public void onSessionStarted(int pageCount) {
        logger.debug("secure element session started with {} pages", pageCount);
    }

    public void onSessionEnded(int pageCount) {
        logger.debug("secure element session ended with {} pages", pageCount);
    }
}

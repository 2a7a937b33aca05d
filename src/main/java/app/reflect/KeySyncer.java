/*
 * Lists every mobile key through the secure element session. For each key whose readback URL is
 * non-null and non-empty, it runs a readback with that key's external id and identifier value.
 * Failures are logged, not thrown.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.MobileKey;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves all available mobile keys and runs a readback for each key that
 * has a readback URL.
 */
public class KeySyncer {

    private static final Logger LOG = LoggerFactory.getLogger(KeySyncer.class);

    private final SeosSecureElementSession session;

    public KeySyncer(SeosSecureElementSession session) {
        this.session = session;
    }


    private void processKeys(List<MobileKey> listKeys) {
        for (MobileKey key : listKeys) {
            try {
                String backendURL = key.getReadbackURL();
                if (null != backendURL && backendURL.length() > 0) {
                    ReadbackHandler backendCommunicator = new ReadbackHandler(
                            session, key.getExternalId(), key.getIdentifier().value());
                    backendCommunicator.executeReadback(backendURL);
                }
            } catch (Exception e) {
                LOG.warn("Readback failed for key {}", key.getIdentifier().value(), e);
            }
        }
    }

    /**
     * The method is synchronized, so overlapping calls on one instance run one after another. If
     * listing fails, the failure is logged and no keys are processed.
     */
    public synchronized void syncKeys() {
        try {
            List<MobileKey> listKeys = new MobileKeyLister(session).listAllKeys();
            processKeys(listKeys);
        } catch (Exception e) {
            LOG.warn("Listing the mobile keys failed", e);
        }
    }

}

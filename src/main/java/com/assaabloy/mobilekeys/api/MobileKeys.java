package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SessionParameters;

import java.util.List;

/**
 * The Mobile Keys of this device: the endpoint that the secure element holds, its keys, and the asynchronous
 * setup, update and unregistration of the endpoint with the server. An asynchronous call reports its end to
 * the given {@link MobileKeysCallback}; only one of them runs at a time.
 */
public interface MobileKeys {

    /** The session parameters of the administrative session: listing keys and reading endpoint data. */
    SessionParameters ADMIN_SESSION_PARAMS = new SessionParameters.Builder().build();

    /**
     * Sets up the endpoint with an invitation code from the server.
     */
    void endpointSetup(MobileKeysCallback callback, String invitationCode, ApplicationProperty... properties);

    /**
     * Updates the endpoint: brings the stored endpoint state up to date with the given properties, then reads
     * the keys back to the server.
     */
    void endpointUpdate(MobileKeysCallback callback, ApplicationProperty... properties);

    /**
     * Unregisters the endpoint: clears its stored credentials.
     */
    void unregisterEndpoint(MobileKeysCallback callback);

    boolean isEndpointSetupComplete() throws MobileKeysException;

    /**
     * Each returned key compares by OID and metadata together.
     */
    List<MobileKey> listMobileKeys() throws MobileKeysException;

    EndpointInfo getEndpointInfo() throws MobileKeysException;

    /**
     * Listeners receive the change flags of MobileKeysListener: 1 for the endpoint info, 2 for the
     * keys, 3 for both.
     */
    void addListener(MobileKeysListener listener);

    void removeListener(MobileKeysListener listener);

    ReaderSession openReaderSession() throws MobileKeysException;

    /**
     * Schedules a readback of the keys to the server once the network is there.
     */
    void scheduleReadback();
}

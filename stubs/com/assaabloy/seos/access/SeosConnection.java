// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;

/** Opens authenticated sessions with the Seos applet over a secure element connection. */
public class SeosConnection {
    private final SecureElementConnection connection;

    public SeosConnection(SecureElementConnection connection) {
        this.connection = connection;
    }

    /** Selects what the parameters name and authenticates with their keyset; the connection is open. */
    public Session establishSession(SessionParameters parameters) throws SessionException, IOException {
        if (connection.requiresSelectAid()) {
            connection.select(SeosConstants.getSeosAppletAid());
        }
        ConnectedSession session = new ConnectedSession(connection);
        session.select(parameters);
        return session;
    }
}

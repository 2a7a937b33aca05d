package app.reflect;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * A raw APDU session on an open secure element connection: it selects the applet unless that is done,
 * passes every command to the connection, and closes the connection once when it is closed.
 */
public class ReaderSessionWrapper implements ReaderSession {

    private final SecureElementConnection connection;
    private boolean open;

    /**
     * Selecting the applet here means an IOException from select fails the construction, so a
     * session never opens without it.
     */
    public ReaderSessionWrapper(SecureElementConnection connection, byte[] aid, boolean appletSelected)
            throws IOException {
        this.connection = connection;
        if (!appletSelected) {
            connection.select(aid);
        }
        this.open = true;
    }

    @Override
    public ApduResult process(ApduCommand command) {
        // After close every command fails with API_SESSION_CLOSED, without touching the
        // connection.
        if (!open) {
            throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
        }
        try {
            return connection.send(command);
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e);
        }
    }

    @Override
    public boolean isSessionOpen() {
        return open;
    }

    @Override
    public void close() {
        // A second close does nothing: the connection is closed at most once.
        if (open) {
            open = false;
            connection.close();
        }
    }
}

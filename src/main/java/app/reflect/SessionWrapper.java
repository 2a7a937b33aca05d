/*
 * Wraps a SEOS session and its secure element connection so that both close together and no
 * command passes once the wrapper is closed. Each delegating call first checks that both the
 * wrapper's own flag and the wrapped session report open. Otherwise it throws ApiException with
 * API_SESSION_CLOSED. isOpen and isSessionOpen give the same answer.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.SessionBase;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session decorator that rejects use after close and closes the secure element
 * connection together with the wrapped session.
 */
public class SessionWrapper implements Session, SessionBase {

    private static final Logger LOG = LoggerFactory.getLogger(SessionWrapper.class);

    private final SecureElementConnection elementConnection;
    private final Session wrapped;
    /**
     * The flag is set only in the constructor and cleared once by close(). Nothing sets it back to
     * true.
     */
    private boolean open;

    public SessionWrapper(SecureElementConnection elementConnection, Session wrapped) {
        this.elementConnection = elementConnection;
        this.wrapped = wrapped;
        this.open = true;
    }

    private void ensureOpen() {
        if (!isSessionOpen()) {
            throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
        }
    }

    // -- Session (SEOS access) --
    
    @Override
    public <T> CommandResult<T> execute(Command<T> cmd) {
        ensureOpen();
        return wrapped.execute(cmd);
    }

    @Override
    public void reSelect(SessionParameters params) throws SessionException {
        ensureOpen();
        wrapped.reSelect(params);
    }

    @Override
    public SelectionResult selectionResult() {
        ensureOpen();
        return wrapped.selectionResult();
    }

    @Override
    public void close() {
        if (open) {
            // The flag is cleared before closing, so a second or nested close() does nothing.
            open = false;
            try {
                wrapped.close();
            } finally {
                // This runs even if closing the wrapped session throws, so the connection is
                // released either way.
                elementConnection.close();
            }
        }
    }

    // -- SessionBase --
    
    @Override
    public boolean isOpen() {
        return isSessionOpen();
    }

    @Override
    public boolean isSessionOpen() {
        // This is also false if the wrapped session closed by itself, even when close() was never
        // called on this wrapper.
        return open && wrapped.isOpen();
    }
}

// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;

/** A session on a connection: plain APDUs, no secure messaging in this stand-in. */
final class ConnectedSession implements Session {
    private final SecureElementConnection connection;
    private SelectionResult selectionResult;
    private boolean open = true;

    ConnectedSession(SecureElementConnection connection) {
        this.connection = connection;
    }

    void select(SessionParameters parameters) throws SessionException, IOException {
        ApduResult selected = Exchange.transmit(connection, parameters.selection().command());
        if (!StatusWord.NO_ERROR.equals(selected.status())) {
            throw new SessionException("selection failed: " + selected.status());
        }
        ApduResult authenticated = Exchange.transmit(connection, parameters.privacyKeyset().authenticationCommand());
        if (!StatusWord.NO_ERROR.equals(authenticated.status())) {
            throw new SessionException("authentication failed: " + authenticated.status());
        }
        selectionResult = new SelectionResult(selected.data());
    }

    @Override
    public <T> CommandResult<T> execute(Command<T> command) {
        try {
            ApduResult result = Exchange.transmit(connection, command.apdu());
            if (!StatusWord.NO_ERROR.equals(result.status())) {
                return new CommandResult<>(result.status(), null);
            }
            return new CommandResult<>(result.status(), result.hasData() ? command.parse(result.data()) : null);
        } catch (IOException e) {
            throw new SeosException("command failed: " + e.getMessage());
        }
    }

    @Override
    public void reSelect(SessionParameters parameters) throws SessionException {
        try {
            select(parameters);
        } catch (IOException e) {
            throw new SessionException("selection failed: " + e.getMessage());
        }
    }

    @Override
    public SelectionResult selectionResult() {
        return selectionResult;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }
}

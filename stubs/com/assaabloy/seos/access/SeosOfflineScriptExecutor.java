// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Runs a server's script of APDUs, in order, on the selected applet. */
public class SeosOfflineScriptExecutor {
    private final SecureElementConnection connection;

    public SeosOfflineScriptExecutor(SecureElementConnection connection) {
        this.connection = connection;
    }

    /** The responses, up to and with the first that fails. */
    public List<ApduResult> execute(List<ApduCommand> commands) throws IOException {
        List<ApduResult> responses = new ArrayList<>();
        for (ApduCommand command : commands) {
            ApduResult response = Exchange.transmit(connection, command);
            responses.add(response);
            if (!response.isValidStatus()) {
                break;
            }
        }
        return responses;
    }
}

// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Sends one command and follows 61xx with GET RESPONSE until the whole answer is in. */
final class Exchange {
    private Exchange() {
    }

    static ApduResult transmit(SecureElementConnection connection, ApduCommand command) throws IOException {
        ApduResult result = connection.send(command);
        if (!result.isMoreDataStatus()) {
            return result;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (result.isMoreDataStatus()) {
            byte[] part = result.data();
            data.write(part, 0, part.length);
            result = connection.send(SeosApduFactory.getResponseCommand(result.status()));
        }
        byte[] rest = result.toBytes();
        data.write(rest, 0, rest.length);
        return new ApduResult(data.toByteArray());
    }
}

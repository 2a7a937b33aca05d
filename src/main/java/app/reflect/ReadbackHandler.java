/*
 * Runs a request and response loop between a remote endpoint and the Seos applet on a secure
 * element. executeReadback posts an Open message built from the session id and token. While the
 * endpoint's reply lists readback APDUs, it uses one reader session, runs each batch through
 * processApdus and posts the hex responses back, until a reply comes with an empty list. The
 * transport does the HTTP work and can be swapped through setTransport before a run.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.internal.readback.Apdus;
import com.assaabloy.mobilekeys.api.internal.readback.Open;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ReadbackHandler {

    private final SeosSecureElementSession storage;
    private final String sessionId;
    private final String token;
    private StatsReader transport = new EndpointHttpClient();

    public ReadbackHandler(SeosSecureElementSession storage, String sessionId, String token) {
        this.storage = storage;
        this.sessionId = sessionId;
        this.token = token;
    }

    private List<String> processApdus(ReaderSession session, List<String> apdus) {
        List<String> apduResponses = new ArrayList<>(apdus.size());

        for (String apdu : apdus) {
            ApduResult response = session.process(ApduCommand.parseHexString(apdu));
            apduResponses.add(response.toHexString());

            // Each more-data status is answered with a GET RESPONSE built from that status. Every
            // chunk is recorded, so the result can hold more entries than there were commands.
            while (response.isMoreDataStatus()) {
                ApduCommand getResponseApdu = SeosApduFactory.getResponseCommand(response.status());
                response = session.process(getResponseApdu);
                apduResponses.add(response.toHexString());
            }

            // A failing status ends the batch: later commands are not sent, and the returned list
            // is shorter than the input.
            if (!response.isValidStatus()) {
                break;
            }
        }

        return apduResponses;
    }

    public void executeReadback(String endpoint) throws ApiException2 {

        ReaderSession session = null;

        try {

            String json = new Gson().toJson(new Open(sessionId, token));

            HttpResponse response = transport.sendWithBody(endpoint, json,
                    StatsReader.Mode.FIRST, null);

            // A failed first post aborts before any reader session is opened, and the message ends
            // with the HTTP status code.
            if (!response.isSuccess()) {
                throw new SecureChannelException(
                        StringDecoder.decodeString("", (char) (CharCodes.nextInt() ^ 0xaa99558d), (char) (CharCodesD.nextInt() ^ 0x4cdef9a5)) + response.getStatusCode());
            }

            Apdus apdus = new Gson().fromJson(response.getBody(), Apdus.class);

            if (!apdus.getReadbackApdus().isEmpty()) {
                // The reader session is opened only when the first reply carries APDUs, then
                // reused for every later batch.
                session = storage.openReaderSession(SeosConstants.getSeosAppletAid(), false);

                while (!apdus.getReadbackApdus().isEmpty()) {

                    List<String> responseApdus = processApdus(session, apdus.getReadbackApdus());

                    // Follow-up messages carry the session id from the endpoint's latest reply,
                    // not the one given to the constructor.
                    json = new Gson().toJson(new Apdus(apdus.getSessionId(), responseApdus));

                    response = transport.sendWithBody(endpoint, json,
                            StatsReader.Mode.SECOND, null);

                    if (!response.isSuccess()) {
                        throw new SecureChannelException(
                                StringDecoder.decodeString("", (char) (CharCodesD.nextInt() ^ 0x4cdef99e), (char) (SplitMixRandom.nextInt() ^ 0x980404cc)) + response.getStatusCode());
                    }

                    apdus = new Gson().fromJson(response.getBody(), Apdus.class);
                }
            }

        } finally {
            // The session is null if the run failed before any APDUs arrived. Otherwise it is
            // closed whether the loop ends normally or through an exception.
            if (session != null) {
                session.close();
            }
        }
    }

    public void setTransport(StatsReader transport) {
        this.transport = transport;
    }
}

/*
 * Runs one enrollment exchange with the endpoint server as a queued task. It first redeems the
 * invitation code, or resends a request left in the pending queue, and then loops: each response
 * body is decoded as a setup command and carried out, either by waiting for a poll or by relaying
 * APDUs to the secure element. An acknowledgement is posted after each command, and the server's
 * reply feeds the next round until a reply fails or has no body. On success, endpoint info read
 * from the secure element goes into the settings store. Either way the callback notifier carries
 * the result, and the reader session opened by AKE commands is shared across rounds until closed.
 */
package app.reflect;

import static app.reflect.HttpContent.Payload.ACKNOWLEDGE;
import static app.reflect.HttpContent.Payload.REDEEM;
import static com.assaabloy.mobilekeys.api.internal.InternalErrorCode.SECURE_ELEMENT_ERROR;
import static com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus.FAILED;
import static com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus.OK;

import app.reflect.HttpContent.Payload;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.v2.RedeemInvitationRequest;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupAcknowledge;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.util.SeosConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointSessionTask implements QueueTask {
    private static final Logger log = LoggerFactory.getLogger(EndpointSessionTask.class);

    /**
     * Entries are added by enqueueAndSend before posting and cleared after the post returns, so
     * one survives only if the post throws. A non-empty queue at the next run makes nextRequest
     * resend its head instead of redeeming.
     */
    private final Queue<KeyEntry> pendingCommands;
    private final Environment environment;
    private final HttpContent tsmService;
    private final MobileKeysCallback callback;
    private final String invitationCode;
    private final ApplicationProperty[] properties;
    private final MobileKeysContext appContext;
    private final EventReporter eventReporter;
    private final SettingsStore keyStore;
    /**
     * Opened lazily by the first AKE command and reused while it stays open. It is closed when a
     * command does not ask to keep it, and again in the finally block of resolve.
     */
    private ReaderSession readerSession;
    private String sessionId = null; // Region or a new session id, set when the task runs

    public EndpointSessionTask(
            final Queue<KeyEntry> pendingCommands,
            final Environment environment,
            final HttpContent tsmService,
            final String invitationCode,
            final MobileKeysCallback callback,
            final MobileKeysContext appContext,
            final AnalyticsListener analyticsListener,
            final SettingsStore keyStore,
            final ApplicationProperty... properties) {
        this.pendingCommands = pendingCommands;
        this.environment = environment;
        this.tsmService = tsmService;
        this.callback = callback;
        this.invitationCode = invitationCode;
        this.appContext = appContext;
        this.keyStore = keyStore;
        this.properties = properties;
        // flush is called only on the success path of resolve; the error paths report without
        // flushing.
        eventReporter = new EventReporter(analyticsListener);
    }

    /**
     * Wraps the cause in an ApiException with the given code and reports it with the round count.
     * The returned notifier passes the same exception to the callback.
     */
    private CallbackNotifier notifyError(InternalErrorCode errorCode, Exception e, int steps) {
        ApiException apiException = new ApiException(errorCode, e);
        eventReporter.reportError(apiException, steps);
        return new CallbackNotifier(callback, apiException);
    }

    /**
     * Any failure while reading gives null, which resolve treats as nothing to store while still
     * reporting success.
     */
    private EndpointInfo fetchEndpointInfo(SeosSecureElementSession secureElementService) {
        try {
            return new EndpointInfoReader(secureElementService, keyStore, environment)
                    .fetchEndpointInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty queue means a fresh start, so the invitation is redeemed; otherwise the stored
     * request is sent again.
     */
    private HttpResponse nextRequest() throws EndpointException, EndpointIoException {
        return pendingCommands.isEmpty() ?
                redeemInvitation() :
                pollPendingCommand();
    }

    /**
     * The reply to the posted acknowledgement, not the command itself, is returned and becomes the
     * next response in the loop of resolve.
     */
    private HttpResponse executeCommand(HttpResponse endpointResponse, int steps)
            throws EndpointException, EndpointIoException {
        SetupCommand setupCommand = CommandCodec.decodeCommand(endpointResponse.getBody());
        try {
            SetupAcknowledge setupAcknowledge = handleSetupCommand(setupCommand, steps);
            setupAcknowledge.setInvitationCode(invitationCode);
            String json = new Gson().toJson(setupAcknowledge);
            HttpResponse response =
                    enqueueAndSend(buildCommandUrl(setupCommand.getCommandId()), json, ACKNOWLEDGE);
            eventReporter.reportCommand(setupCommand, response.getStatusCode());
            return response;
        } catch (ApiException e) {
            SetupAcknowledge errorACK = new SetupAcknowledge().withCommandStatus(FAILED);
            errorACK.setInvitationCode(invitationCode);
            String errorJson = new Gson().toJson(errorACK);
            HttpResponse errorResponse =
                    enqueueAndSend(buildCommandUrl(setupCommand.getCommandId()), errorJson, ACKNOWLEDGE);
            eventReporter.reportCommandError(setupCommand, e.getErrorCode(), errorResponse.getStatusCode());
            throw new EndpointException(e.getMessage(), e.getErrorCode());
        }
    }

    /**
     * Only called when the queue is not empty, so poll returns an entry; enqueueAndSend re-adds it
     * for the duration of the post.
     */
    private HttpResponse pollPendingCommand() throws EndpointIoException {
        KeyEntry pendingCommand = pendingCommands.poll();
        return enqueueAndSend(pendingCommand.getUrl(), pendingCommand.getBody(),
                pendingCommand.getPayload());
    }

    private HttpResponse redeemInvitation() throws EndpointIoException, EndpointException {
        Map<String, String> properties =
                RequestPropertiesBuilder.buildProperties(appContext, this.properties);
        RedeemInvitationRequest redeemInvitation = new RedeemInvitationRequest();
        redeemInvitation.setInvitationCode(invitationCode);
        redeemInvitation.setProperties(properties);
        String redeemJson = new Gson().toJson(redeemInvitation);
        // Posted directly rather than through enqueueAndSend, so a redeem request is never kept in
        // the pending queue.
        final HttpResponse response = tsmService.post(getEncodedServerUrl(), redeemJson, REDEEM, sessionId);
        eventReporter.reportStatus(response.getStatusCode());
        // 404 or 400 means the server does not accept the invitation code
        if (response.getStatusCode() == 404 || response.getStatusCode() == 400)
            throw new EndpointException(StringCipher.decode("",
                    (char) (DecodeKeys.value() ^ 0x98040412),
                    (char) (DecodeSeeds.value() ^ 0xba093ee3),
                    (char) (DecodeKeys.value() ^ 0x980404cf)), InternalErrorCode.UNKNOWN_INVITATION_CODE);
        // Any other status, including other failures, is returned and judged by the checks in
        // resolve.
        return response;
    }

    private HttpResponse enqueueAndSend(final String url, final String body, final Payload payload)
            throws EndpointIoException {
        // Adding before the post keeps the entry if post throws EndpointIoException. clear runs
        // only after post returns and removes every entry, not just this one.
        pendingCommands.add(new KeyEntry(url, body, payload));
        final HttpResponse response = tsmService.post(url, body, payload, sessionId);
        pendingCommands.clear();
        return response;
    }

    private SetupAcknowledge handleSetupCommand(SetupCommand setupCommand, int steps) {
        // POLL waits and acknowledges OK with no data, and AKE relays APDUs. Other types throw
        // IllegalArgumentException, which is not an ApiException, so executeCommand posts no
        // acknowledgement and resolve maps it to UNKNOWN_ERROR.
        switch (setupCommand.getCommandType()) {
            case POLL:
                waitPollInterval(setupCommand);
                return new SetupAcknowledge().withCommandStatus(OK);
            case AKE:
                return handleAkeCommand((AkeCommand) setupCommand, steps);
            default:
                throw new IllegalArgumentException(StringCipher.decodeShort("",
                        (char) (DecodeMasks.value() ^ 0x4cdef9f4),
                        (char) (DecodeMasks.value() ^ 0x4cdef9a0)) + setupCommand.getCommandType());
        }
    }

    private SetupAcknowledge handleAkeCommand(AkeCommand akeCommand, int steps) {

        // A session kept open by an earlier AKE command with keepSession set is reused, so the
        // secure element keeps its state between commands.
        if(readerSession == null || !readerSession.isSessionOpen()) {
            SeosSecureElementSession secureElementService = appContext.getSecureElement();
            readerSession = secureElementService.openReaderSession(SeosConstants.getSeosAppletAid(), false);
        }

        List<String> responseApdus = new ArrayList<>();
        // Commands are sent in order, and the responses are hex strings collected in the same
        // order. The first invalid status aborts with SECURE_ELEMENT_ERROR, dropping earlier
        // responses and leaving the session for the finally block of resolve to close.
        for (String commandApdu : akeCommand.getCommands()) {
            final ApduResult response = readerSession.process(ApduCommand.parseHexString(commandApdu));
            if (response.isValidStatus()) {
                responseApdus.add(response.toHexString());
            } else {
                throw new ApiException(SECURE_ELEMENT_ERROR);
            }
        }
        // When the server asks to keep the session, it stays open for the next AKE command.
        if (!akeCommand.isKeepSession()) {
            closeReaderSession(steps);
        }
        SetupAcknowledge setupAcknowledge = new SetupAcknowledge();
        setupAcknowledge.setCommandStatus(OK);
        setupAcknowledge.setResponseApdus(responseApdus);
        return setupAcknowledge;
    }

    /**
     * Close failures are reported as UNKNOWN_ERROR but not rethrown, so they never change the
     * task's result.
     */
    private void closeReaderSession(int steps) {
        try {
            if(readerSession != null && readerSession.isSessionOpen()) {
                readerSession.close();
            }
        } catch (Exception e) {
            ApiException apiException = new ApiException(InternalErrorCode.UNKNOWN_ERROR, e);
            eventReporter.reportError(apiException, steps);
        }
    }

    private String getServerUrl() {
        return environment.url();
    }

    /**
     * Sleeps for the interval the server asked for before acknowledging, so the next
     * acknowledgement is delayed by that many milliseconds. The cast relies on POLL commands being
     * PollForMoreData.
     */
    private void waitPollInterval(SetupCommand setupCommand) {
        try {
            PollForMoreData poll = (PollForMoreData) setupCommand;
            Thread.sleep(poll.getPollIntervalMillis());
        } catch (InterruptedException ignored) {
        }
    }

    private String getEncodedServerUrl() {
        return EndpointUrls.buildInvitationsUrl(getServerUrl());
    }

    private String buildCommandUrl(String commandId) {
        return EndpointUrls.buildUrl(getServerUrl(), commandId);
    }

    /**
     * The result is a notifier built on every path: success, failed HTTP status, or any exception.
     */
    @Override
    public SyncResult resolve() {
        // Counts rounds: 0 until the first request returns and 1 after it, then one more per
        // command executed. For example, redeem plus two commands leaves steps at 3 when the loop
        // exits.
        int steps = 0;
        try {

            // Use the region if available, otherwise a new session id
            sessionId = appContext.getSettings().getRegion();
            if (sessionId == null) {
                sessionId = appContext.getSettings().generateSessionId();
            }

            HttpResponse response = nextRequest();
            steps = 1;
            // A successful reply with a body carries another command; a successful empty reply
            // means the server is done.
            while (response.isSuccess() && response.hasBody()) {
                response = executeCommand(response, steps);
                steps++;
            }

            if (response.isSuccess()) {
                EndpointInfo endpointInfo = fetchEndpointInfo(appContext.getSecureElement());
                if (endpointInfo != null) {
                    eventReporter.reportServer(endpointInfo.getServer());
                    // Records the current time under the endpoint's id, and the direct download
                    // URL as the user id.
                    keyStore.storeExpiry(endpointInfo.getSeosId(), System.currentTimeMillis());
                    keyStore.setUserId(endpointInfo.getDirectDownloadURL());
                }
                // The access token is cleared only after a successful enrollment.
                keyStore.setAccessToken(null);
                eventReporter.flush();
                return new CallbackNotifier(callback);
            } else {
                // The error code is derived from the HTTP status, and the message appends the
                // status code and the response body.
                final ApiException apiException = new ApiException(
                        InternalErrorCode.fromStatusCode(response.getStatusCode()),
                        StringCipher.decode("",
                                (char) (DecodeMasks.value() ^ 0x4cdef9ce),
                                (char) (DecodeSalts.value() ^ 0xaa9955b5),
                                (char) (DecodeSeeds.value() ^ 0xba093eb9)) + response.getStatusCode() +
                                StringCipher.decodeShort("",
                                        (char) (DecodeMasks.value() ^ 0x4cdef9e2),
                                        (char) (DecodeMasks.value() ^ 0x4cdef9a2)) + response.getBody());
                eventReporter.reportError(apiException, steps);
                return new CallbackNotifier(callback, apiException);
            }

        } catch (EndpointIoException e) {
            return notifyError(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e, steps);
        } catch (EndpointException e) {
            return notifyError(EndpointException.getErrorCode(e), e, steps);
        } catch (Exception e) {
            return notifyError(InternalErrorCode.UNKNOWN_ERROR, e, steps);
        } finally {
            // Runs on every path, so a session kept open by keepSession or left by a failed APDU
            // is closed before the task ends.
            closeReaderSession(steps);
        }
    }

    /**
     * Carries an internal error code alongside the message; the static getter lets resolve pass
     * that code on to notifyError.
     */
    private static class EndpointException extends Exception {
        private final InternalErrorCode errorCode;

        public EndpointException(final String message, final InternalErrorCode internalErrorCode) {
            super(message);
            errorCode = internalErrorCode;
        }

        public static InternalErrorCode getErrorCode(final EndpointException e) {
            return e.errorCode;
        }
    }


}

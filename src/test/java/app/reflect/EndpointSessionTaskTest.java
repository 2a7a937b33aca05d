/*
 * Drives EndpointSessionTask.resolve against a ScriptedServer that answers each request with the
 * next queued status and body, and a FakeSecureElement that answers each command APDU with the
 * next queued response. run() builds the environment, context and callback, resolves the task and
 * then calls notifyCompleted so that the completed flag or the failure field is set before any
 * assertion. The tests read back the recorded requests with their URLs and JSON bodies, the APDUs
 * sent, the pending queue and the calls made on the settings proxy.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.tsm.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;


/**
 * Endpoint setup through EndpointSessionTask against a scripted endpoint API: the commands the server sends are
 * decoded and run, and each one is answered with an acknowledgement built from the DTOs.
 */
@RunWith(RobolectricTestRunner.class)
public class EndpointSessionTaskTest {

    private static final String BASE = "https://endpoint.example/api";
    private static final String CODE = "INVITE-1";

    private final ScriptedServer server = new ScriptedServer();
    private final FakeSecureElement secureElement = new FakeSecureElement();
    /**
     * Requests left from an earlier, interrupted session; the task sends these before anything
     * else and the queue must be empty when it finishes.
     */
    private final Queue<KeyEntry> pending = new ArrayDeque<>();
    /**
     * Last arguments passed to each SettingsStore method, keyed by method name; a later call with
     * the same name replaces the earlier entry.
     */
    private final Map<String, Object[]> settingsCalls = new HashMap<>();
    private MobileKeysException failure;
    private boolean completed;

    private final SettingsStore settings = (SettingsStore) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{SettingsStore.class}, (proxy, method, args) -> {
                settingsCalls.put(method.getName(), args);
                Class<?> type = method.getReturnType();
                // A proxy may not return null for a primitive return type, so boolean and long
                // methods get false and 0; every other method returns null.
                return type == boolean.class ? false : type == long.class ? 0L : null;
            });

    /**
     * Accepts every analytics call and does nothing with it.
     */
    private final AnalyticsListener analytics = (AnalyticsListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{AnalyticsListener.class}, (proxy, method, args) -> null);

    private SyncResult run() {
        Environment environment = new Environment() {
            public String url() { return BASE; }
            public String host() { return "endpoint.example"; }
            public String publicKey() { return null; }
            public int code() { return 4; }
        };
        MobileKeysContext context = new MobileKeysContext() {
            public SettingsStore getSettings() { return settings; }
            public SeosSecureElementSession getSecureElement() { return secureElement; }
        };
        MobileKeysCallback callback = new MobileKeysCallback() {
            public void handleMobileKeysTransactionCompleted() { completed = true; }
            public void handleMobileKeysTransactionFailed(MobileKeysException e) { failure = e; }
        };
        SyncResult result = new EndpointSessionTask(pending, environment, server, CODE, callback, context,
                analytics, settings).resolve();
        // notifyCompleted passes the outcome to the callback; without it completed and failure
        // would stay unset.
        result.notifyCompleted();
        return result;
    }

    @Test
    public void runsAkeAndPollCommandsAndAcknowledgesEach() {
        // Three replies in order: the invitation redeem gets an AKE command with two APDUs, its
        // acknowledgement gets a POLL command with a 1 ms interval, and the POLL acknowledgement
        // gets 204, which ends the session.
        server.reply(200, "{\"commandId\":\"c1\",\"commandType\":\"AKE\",\"commands\":[\"00A4040000\",\"80CA000000\"],"
                        + "\"keepSession\":false}")
                .reply(200, "{\"commandId\":\"c2\",\"commandType\":\"POLL\",\"pollIntervalMillis\":1}")
                .reply(204, "");
        // One response per APDU, in the order sent; the second is a bare 9000 status word.
        secureElement.answers.addAll(Arrays.asList("01029000", "9000"));

        assertTrue(run().isSuccessful());

        assertTrue(completed);
        // The redeem plus one acknowledgement per command makes three requests; element 1 of each
        // recorded request is its URL.
        assertEquals(3, server.requests.size());
        assertEquals(BASE + "/invitations", server.requests.get(0)[1]);
        assertEquals(CODE, server.json(0).get("invitationCode").getAsString());
        assertTrue(server.json(0).getAsJsonObject("properties").has("deviceModel"));
        assertEquals(Arrays.asList("00A4040000", "80CA000000"), secureElement.commands);
        assertEquals(BASE + "/commands/c1", server.requests.get(1)[1]);
        // The AKE acknowledgement lists the responses in the order the APDUs ran, each in hex with
        // its status word.
        assertEquals("{\"commandStatus\":\"OK\",\"responseApdus\":[\"01029000\",\"9000\"],\"invitationCode\":\"INVITE-1\"}",
                server.body(1));
        assertEquals(BASE + "/commands/c2", server.requests.get(2)[1]);
        // A POLL runs no APDUs, so its acknowledgement has no responseApdus field.
        assertEquals("{\"commandStatus\":\"OK\",\"invitationCode\":\"INVITE-1\"}", server.body(2));
        assertTrue(pending.isEmpty());
        // the access token is cleared once the setup is done
        assertTrue(settingsCalls.containsKey("setAccessToken"));
        assertEquals(null, settingsCalls.get("setAccessToken")[0]);
    }

    @Test
    public void failedApduIsAcknowledgedAsFailedAndFailsTheSetup() {
        // The second reply answers the acknowledgement with an empty 200 body.
        server.reply(200, "{\"commandId\":\"c1\",\"commandType\":\"AKE\",\"commands\":[\"00A4040000\"]}")
                .reply(200, "");
        // A status word other than 9000 makes the command count as failed.
        secureElement.answers.add("6A82");

        assertFalse(run().isSuccessful());

        // The failed command is acknowledged as FAILED with no response APDUs.
        assertEquals("{\"commandStatus\":\"FAILED\",\"invitationCode\":\"INVITE-1\"}", server.body(1));
        assertFalse(completed);
        // The callback receives the failure with the secure element error code, while completed
        // stays false.
        assertEquals("SECURE_ELEMENT_ERROR", String.valueOf(failure.getErrorCode()));
    }

    @Test
    public void rejectedInvitationCodeFailsWithoutCommands() {
        // A 404 on the redeem means the invitation code is unknown; no command is fetched, so only
        // that one request is made.
        server.reply(404, "");

        assertFalse(run().isSuccessful());

        assertEquals(1, server.requests.size());
        assertEquals("UNKNOWN_INVITATION_CODE", String.valueOf(failure.getErrorCode()));
    }

    @Test
    public void errorStatusAfterAnAcknowledgementFailsTheSetup() {
        // The POLL acknowledgement gets a 500, which fails the setup even though the first
        // exchange succeeded.
        server.reply(200, "{\"commandId\":\"c1\",\"commandType\":\"POLL\",\"pollIntervalMillis\":1}")
                .reply(500, "boom");

        assertFalse(run().isSuccessful());

        assertEquals("SERVER_COMMUNICATION_FAILED", String.valueOf(failure.getErrorCode()));
    }

    @Test
    public void interruptedRequestIsSentAgainBeforeAnyRedeem() {
        // An acknowledgement left pending by an earlier interrupted session.
        pending.add(new KeyEntry(BASE + "/commands/c7", "{\"commandStatus\":\"OK\"}", HttpContent.Payload.ACKNOWLEDGE));
        server.reply(204, "");

        assertTrue(run().isSuccessful());

        // The pending request goes out first and its 204 ends the session, so the invitation is
        // never redeemed and one request is made in all.
        assertEquals(1, server.requests.size());
        assertEquals(BASE + "/commands/c7", server.requests.get(0)[1]);
        assertTrue(pending.isEmpty());
    }
}

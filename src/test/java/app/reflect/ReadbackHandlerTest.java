/*
 * Drives ReadbackHandler.executeReadback against a ScriptedServer and a FakeSecureElement.
 * Unsafe.allocateInstance builds the handler without running any constructor or field initializer.
 * setUp then fills storage, sessionId and token by reflection and installs the server through
 * setTransport. Each test scripts the server's replies and the card's answers in order. It then
 * checks the commands the card got, the requests the server saw, and how often the card session
 * was opened and closed.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import sun.misc.Unsafe;

/**
 * The readback loop of one key, until the server sends an empty list. The handler is allocated without its
 * constructor, whose default EndpointHttpClient loads a charset named by a hidden string (it cannot initialize
 * here); the scripted server comes in through setTransport.
 */
public class ReadbackHandlerTest {

    private static final String URL = "https://readback.example/keys/1";

    private final FakeSecureElement secureElement = new FakeSecureElement();
    private final ScriptedServer server = new ScriptedServer();
    private ReadbackHandler handler;

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on ReadbackHandler itself, and setAccessible
        // allows writing private ones.
        Field field = ReadbackHandler.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Before
    public void setUp() throws Exception {
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        // allocateInstance leaves every field at its default, which is why the fields the tests
        // need are set below.
        handler = (ReadbackHandler) ((Unsafe) theUnsafe.get(null)).allocateInstance(ReadbackHandler.class);
        set(handler, "storage", secureElement);
        set(handler, "sessionId", "external-1");
        set(handler, "token", "key-1");
        handler.setTransport(server);
    }

    @Test
    public void moreDataIsFetchedAndEveryResponseSentBack() throws Exception {
        // Three replies: two batches of one command each, then the empty list that ends the loop.
        server.reply(200, "{\"sessionId\":\"s1\",\"readbackApdus\":[\"00B0000000\"]}");
        server.reply(200, "{\"sessionId\":\"s1\",\"readbackApdus\":[\"00B0000100\"]}");
        server.reply(200, "{\"sessionId\":\"s1\",\"readbackApdus\":[]}");
        // Card answers in order. The first ends in 6102, after which the handler sends 00C0000002
        // before moving on. The two answers of that first batch then go back together in one PUT.
        secureElement.answers.addAll(Arrays.asList("01026102", "03049000", "059000"));

        handler.executeReadback(URL);

        assertEquals(Arrays.asList("00B0000000", "00C0000002", "00B0000100"), secureElement.commands);
        assertEquals(3, server.requests.size());
        assertEquals("POST", server.requests.get(0)[0]);
        // The first request is a POST carrying the handler's own session id and token; later
        // requests are PUTs that use the server's session id s1.
        assertEquals("{\"sessionId\":\"external-1\",\"token\":\"key-1\"}", server.requests.get(0)[2]);
        assertEquals("PUT", server.requests.get(1)[0]);
        assertEquals("{\"sessionId\":\"s1\",\"readbackApdus\":[\"01026102\",\"03049000\"]}", server.body(1));
        // One card session spans all batches: it is opened once and closed once.
        assertEquals(1, secureElement.opened);
        assertEquals(1, secureElement.closed);
    }

    @Test
    public void emptyListEndsTheReadbackWithoutSession() throws Exception {
        server.reply(200, "{\"sessionId\":\"s1\",\"readbackApdus\":[]}");

        handler.executeReadback(URL);

        // An empty first list ends the readback after the POST, without opening the card.
        assertEquals(1, server.requests.size());
        assertEquals(0, secureElement.opened);
    }

    @Test
    public void errorStatusStopsTheBatchButItsResponsesAreSent() throws Exception {
        server.reply(200, "{\"sessionId\":\"s1\",\"readbackApdus\":[\"00B0000000\",\"00B0000100\"]}");
        server.reply(200, "{\"sessionId\":\"s1\",\"readbackApdus\":[]}");
        // Only one answer is scripted: 6A82 stops the batch, so its second command is never sent.
        // The answer still goes back in the next request.
        secureElement.answers.add("6A82");

        handler.executeReadback(URL);

        assertEquals(Arrays.asList("00B0000000"), secureElement.commands);
        assertTrue(server.body(1).contains("[\"6A82\"]"));
    }

    @Test
    public void failedReplyAbortsAndClosesTheSession() throws Exception {
        server.reply(200, "{\"sessionId\":\"s1\",\"readbackApdus\":[\"00B0000000\"]}");
        // The 500 on the PUT becomes a SecureChannelException, and the card session is closed
        // anyway.
        server.reply(500, "");
        secureElement.answers.add("9000");

        try {
            handler.executeReadback(URL);
            fail();
        } catch (SecureChannelException expected) {
            assertEquals(1, secureElement.closed);
        }
    }
}

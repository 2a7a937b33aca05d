/*
 * Plays a network reader on a loopback server socket against SeosSessions.exchangeApdus, with
 * FakeMobileKeys answering in place of the secure element. Each frame on the socket is a two-byte
 * unsigned length followed by the APDU; writeFrame writes one and readFrame reads one. A
 * NetworkConnectionCallback is registered before each test and unregistered after it. It collects
 * the session events as strings in heard, and they reach the list only once the main looper is
 * idled.
 */
package app.reflect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;
import com.assaabloy.mobilekeys.api.network.NetworkConnectionCallback;
import com.assaabloy.mobilekeys.api.network.NetworkConnectionListener;
import com.assaabloy.mobilekeys.api.network.NetworkParameters;
import com.assaabloy.seos.access.util.SeosConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A network reader on loopback sends its commands over the socket; the phone answers each through the secure element,
 * and the app's NetworkConnectionCallback hears of the session.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkReaderSessionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final FakeMobileKeys keys = new FakeMobileKeys();
    private final List<String> heard = new ArrayList<>();
    private final NetworkConnectionCallback callback = new NetworkConnectionCallback(context);

    @Before
    public void listen() {
        callback.registerReceiver(new NetworkConnectionListener() {
            @Override
            public void onNetworkSessionOpened(String identifier) {
                heard.add("opened " + identifier);
            }

            @Override
            public void onNetworkSessionClosed(String identifier) {
                heard.add("closed " + identifier);
            }

            @Override
            public void onNetworkSessionInfo(String identifier, ReaderConnectionInfoType info) {
                heard.add("info " + identifier + " " + info);
            }
        });
    }

    @After
    public void stopListening() {
        callback.unregisterReceiver();
    }

    private boolean exchange(Uri uri) {
        // Each exchange uses the reader identifier "door", which is the name the session events
        // report.
        return SeosSessions.INSTANCE.exchangeApdus(keys.mobileKeys,
                new ReaderEndpoint("door", NetworkInfoProvider.create(context)),
                new SocketResource(new NetworkParameters(2000, 2000), uri), SessionChannel.NETWORK_READER);
    }

    private static void writeFrame(DataOutputStream out, byte[] apdu) throws Exception {
        // The length goes out as two bytes, so a frame carries at most 65535 bytes.
        out.writeShort(apdu.length);
        out.write(apdu);
        out.flush();
    }

    private static byte[] readFrame(DataInputStream in) throws Exception {
        // readFully blocks until the whole frame has arrived, or throws EOFException if the stream
        // ends first.
        byte[] frame = new byte[in.readUnsignedShort()];
        in.readFully(frame);
        return frame;
    }

    @Test
    public void everyCommandOfTheReaderIsAnsweredThroughTheSecureElement() throws Exception {
        byte[] command = {(byte) 0x80, (byte) 0xCB, 0x3F, (byte) 0xFF, 0x00};
        // Answers are consumed in order: the select gets OK, and the reader's command gets 0x55
        // followed by 90 00.
        keys.answers.add(FakeMobileKeys.OK);
        keys.answers.add(new byte[]{0x55, (byte) 0x90, 0x00});
        List<byte[]> responses = new ArrayList<>();
        // Port 0 picks a free port. Binding to loopback with backlog 1 keeps the test off the
        // network.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The reader thread sends the applet select first and then the command, reading one
            // response after each. An exception here only ends this thread, so its failure shows
            // up in the size check below.
            Thread reader = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    writeFrame(out, FakeMobileKeys.select(SeosConstants.getSeosAppletAid()));
                    responses.add(readFrame(in));
                    writeFrame(out, command);
                    responses.add(readFrame(in));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            reader.start();

            assertTrue(exchange(Uri.parse("tcp://127.0.0.1:" + server.getLocalPort())));
            // join waits at most five seconds, so a stuck reader cannot hang the test.
            reader.join(5000);
        }
        // Idling the main looper runs what is queued on it, which is how the session events reach
        // heard.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, responses.size());
        assertEquals(0x90, responses.get(0)[responses.get(0).length - 2] & 0xFF);
        assertArrayEquals(new byte[]{0x55, (byte) 0x90, 0x00}, responses.get(1));
        // Index 0 of the recorded commands is the select, and index 1 is the reader's command
        // passed through unchanged. keys.open being false shows the fake was closed once the
        // exchange ended.
        assertArrayEquals(command, keys.commands.get(1));
        assertEquals(List.of("opened door", "closed door"), heard);
        assertFalse(keys.open);
    }

    @Test
    public void unreachableReaderFailsAndIsReported() throws Exception {
        int port;
        // Closing the socket right away leaves a port with no listener, so the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }

        assertFalse(exchange(Uri.parse("tcp://127.0.0.1:" + port)));
        shadowOf(Looper.getMainLooper()).idle();

        // A failed transaction still reports opened and closed, with the failure info between
        // them.
        assertEquals(List.of("opened door", "info door INFO_TRANSACTION_FAILED", "closed door"), heard);
    }

    @Test
    public void urlWithoutPortFailsLikeAnUnreachableReader() {
        // No server is started here; only the return value is checked.
        assertFalse(exchange(Uri.parse("tcp://127.0.0.1")));
    }
}

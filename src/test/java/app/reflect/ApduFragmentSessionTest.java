/*
 * Drives an ApduFragmentSession with a stub secure channel and checks how each fragment is framed
 * by its first byte: a type value (APDU, EOT or ACK), optionally or-ed with MORE. setUp opens and
 * readies a session with a fragment size of 5 before every test. receive always calls prepare
 * before write, which is the order every test follows. Replies are then pulled with nextData and
 * compared with what the stub secure element recorded and returned.
 */
package app.reflect;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Fragment framing of the APDUs a reader exchanges with the secure element over GATT. */
public class ApduFragmentSessionTest {
    /**
     * Or-ed onto a fragment's type byte to mark that more fragments of the same message follow;
     * APDU | MORE gives 0x80.
     */
    private static final byte MORE = (byte) 0x80;
    private static final byte APDU = 0x00;
    private static final byte EOT = 0x01;
    private static final byte ACK = 0x02;

    /** A secure element that answers every command with 8 response bytes and 90 00. */
    private static final class SecureElement implements SecureChannel {
        /**
         * Each command the session passes on, in order, so a chained APDU can be checked to arrive
         * as one reassembled array.
         */
        final List<byte[]> commands = new ArrayList<>();
        boolean open;

        /**
         * Reopening is allowed only while no session is open; openChannel sets the flag and close
         * clears it.
         */
        public boolean canReopen() { return !open; }
        public boolean isSessionOpen() { return open; }
        public int getStatusCode() { return 0; }
        public String getErrorMessage() { return null; }

        public byte[] openChannel() {
            open = true;
            // setUp only checks that session.open reports true, not what this returns.
            return null;
        }

        public byte[] transceive(byte[] command) {
            commands.add(command);
            // Ten bytes per response: with a fragment size of 5 and one header byte each fragment
            // carries 4, so the tests expect 4 + 4 + 2 payload bytes.
            return new byte[]{1, 2, 3, 4, 5, 6, 7, 8, (byte) 0x90, 0x00};
        }

        public void close() {
            open = false;
        }
    }

    private SecureElement secureElement;
    private ApduFragmentSession session;

    @Before
    public void setUp() {
        secureElement = new SecureElement();
        // Fragment size 5 means 1 header byte plus at most 4 payload bytes.
        session = new ApduFragmentSession(secureElement, 5, null);
        assertTrue(session.open(null));
        assertTrue(session.checkReady());
    }

    /**
     * Takes ints so signed byte values such as 0xA4 need no cast at each call site.
     */
    private void receive(int... values) {
        byte[] fragment = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            fragment[i] = (byte) values[i];
        }
        session.prepare();
        session.write(fragment);
    }

    @Test
    public void chainedCommandReachesTheSecureElementWholeAndTheResponseGoesBackInFragments() {
        // The MORE flag makes the session hold these four payload bytes instead of passing them to
        // the secure element.
        receive((byte) (APDU | MORE), 0x00, (byte) 0xA4, 0x04, 0x00);
        assertTrue(secureElement.commands.isEmpty());
        assertArrayEquals(new byte[]{ACK}, session.nextData());   // asks the reader for the rest
        assertFalse(session.hasData());

        // A type byte without MORE ends the chain, so 4 + 3 payload bytes are joined into the
        // 7-byte command checked below.
        receive(APDU, 0x02, (byte) 0xA0, 0x00);
        assertEquals(1, secureElement.commands.size());
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x02, (byte) 0xA0, 0x00},
                secureElement.commands.get(0));

        // 10 response bytes in fragments of 4 payload bytes; the reader acknowledges each chained one
        assertArrayEquals(new byte[]{(byte) (APDU | MORE), 1, 2, 3, 4}, session.nextData());
        // The reader's ACK is what lets the session hand out the next chained fragment.
        receive(ACK);
        assertArrayEquals(new byte[]{(byte) (APDU | MORE), 5, 6, 7, 8}, session.nextData());
        receive(ACK);
        assertArrayEquals(new byte[]{APDU, (byte) 0x90, 0x00}, session.nextData());
        assertFalse(session.hasData());
    }

    @Test
    public void responseFragmentsFollowTheMtuTheReaderGrantedAfterTheSessionStarted() {
        // Raised after open: 11 leaves 10 payload bytes, so the whole 10-byte response fits one
        // fragment without MORE.
        session.setMaxFragmentSize(11);
        receive(APDU, 0x00, (byte) 0xB0, 0x00);
        assertArrayEquals(new byte[]{APDU, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0x90, 0x00}, session.nextData());
    }

    @Test
    public void endOfTransactionEndsTheSession() {
        // An EOT fragment finishes the session; it then reports not ready and queues no reply.
        receive(EOT, 0x01, 0x7F);
        assertTrue(session.isFinished());
        assertFalse(session.checkReady());
        assertFalse(session.hasData());

        // Closing the session closes the secure element channel, which clears the stub's open
        // flag.
        session.close();
        assertFalse(secureElement.open);
    }

    @Test
    public void emptyOrUnknownFragmentsEndTheSession() {
        // An empty fragment and type 0x05, which is none of the three known types, both throw
        // ReaderException before any command reaches the secure element.
        assertThrows(ReaderException.class, () -> receive());
        assertThrows(ReaderException.class, () -> receive((byte) 0x05, 0x00));
        assertTrue(secureElement.commands.isEmpty());
    }

    @Test
    public void aFailingSecureChannelEndsTheSession() {
        // a reader channel with no secure element session fails its exchange with a SecureChannelException
        session = new ApduFragmentSession(new ReaderChannel(new FakeMobileKeys().mobileKeys, SessionChannel.DEFAULT_SESSION),
                5, null);
        // The channel's failure surfaces from write as a ReaderException.
        assertThrows(ReaderException.class, () -> receive(APDU, 0x00));
    }
}

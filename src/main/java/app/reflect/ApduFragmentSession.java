package app.reflect;

import com.assaabloy.mobilekeys.api.ble.BleSessionReport;
import com.assaabloy.mobilekeys.api.ble.Device;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The data exchange of a reader GATT session. Every BLE packet is one fragment: a header byte, then up to
 * {@code maxFragmentSize - 1} bytes of a message. The header's bit 7 says that more fragments of the message follow;
 * its low bits give the message type: a command APDU from the reader (answered with the response APDU), the reader's
 * end of transaction (its close code, see {@link ReaderDisconnectCode}), or an acknowledgement asking for the next
 * fragment. Each side acknowledges every fragment that has more to follow. Complete APDUs go to the secure element
 * through the {@link SecureChannel}.
 */
public class ApduFragmentSession implements BleDeviceCallbacks {
    /**
     * Header byte layout: bit 7 means more fragments follow, the low bits give the type.
     */
    static final int MORE_FRAGMENTS = 0x80;
    static final int TYPE_APDU = 0x00;
    static final int TYPE_EOT = 0x01;
    static final int TYPE_ACK = 0x02;

    private final SecureChannel channel;
    private int maxFragmentSize;
    private final BleSessionReport report;
    private final Deque<byte[]> outgoing = new ArrayDeque<>();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    /**
     * True between messages, so prepare() clears the buffer; false while a message's fragments are
     * still arriving.
     */
    private boolean messageComplete = true;
    private boolean opened;
    private ReaderDisconnectCode readerDisconnectCode;

    public ApduFragmentSession(SecureChannel channel, int maxFragmentSize, BleSessionReport report) {
        this.channel = channel;
        this.maxFragmentSize = maxFragmentSize;
        this.report = report;
    }

    @Override
    public boolean checkReady() {
        // Ready only once the secure channel is open and until the reader's end of transaction.
        return opened && !isFinished();
    }

    @Override
    public boolean open(Device device) {
        try {
            channel.openChannel();
            opened = true;
        } catch (SecureChannelException e) {
            opened = false;
        }
        return opened;
    }

    @Override
    public boolean isFinished() {
        return readerDisconnectCode != null;
    }

    /**
     * A received packet is about to be written: a new message starts when the last one was complete.
     */
    @Override
    public void prepare() {
        if (messageComplete) {
            incoming.reset();
        }
    }

    @Override
    public boolean hasData() {
        return !outgoing.isEmpty();
    }

    @Override
    public byte[] nextData() {
        // Null when nothing is queued; the report is given that null as well.
        byte[] fragment = outgoing.poll();
        if (report != null) {
            report.sendingFragment(fragment);
        }
        return fragment;
    }

    @Override
    public void close() {
        // Pending fragments are dropped; the channel is closed only once, however often close()
        // runs.
        outgoing.clear();
        if (opened) {
            opened = false;
            channel.close();
        }
    }

    @Override
    public void write(byte[] fragment) {
        if (report != null) {
            report.fragmentReceived(fragment);
        }
        if (fragment.length == 0) {
            throw new ReaderException("Empty fragment", false);
        }
        // Clears bit 7 and the sign bits of the byte: a header 0x81 gives type 1 (EOT) with more
        // set.
        int type = fragment[0] & ~MORE_FRAGMENTS & 0xFF;
        boolean more = (fragment[0] & MORE_FRAGMENTS) != 0;
        // An ACK only lets the next queued fragment go; it has no body to store, whatever its more
        // bit.
        if (type == TYPE_ACK) {
            return;
        }
        if (type != TYPE_APDU && type != TYPE_EOT) {
            throw new ReaderException("Unknown fragment type " + type, false);
        }
        // Appends the body without the header. This relies on prepare() having run for this
        // packet, or an old message's bytes remain.
        incoming.write(fragment, 1, fragment.length - 1);
        messageComplete = !more;
        if (more) {
            // Each fragment with more to follow is answered with the single byte 0x02 before the
            // reader sends the next.
            outgoing.add(new byte[]{(byte) TYPE_ACK});
        } else if (type == TYPE_APDU) {
            try {
                // The whole response goes back fragmented as type APDU; a channel failure ends the
                // session as a ReaderException.
                queueMessage(TYPE_APDU, channel.transceive(incoming.toByteArray()));
            } catch (SecureChannelException e) {
                throw new ReaderException("Secure channel failed: " + e.getMessage(), false);
            }
        } else {
            // The EOT body is the close code; from here isFinished() is true and checkReady()
            // false.
            readerDisconnectCode = new ReaderDisconnectCode(incoming.toByteArray());
            if (report != null) {
                report.onEotReceived(readerDisconnectCode);
            }
        }
    }

    @Override
    public void setStatus(int status) {
    }

    /**
     * The ATT payload of one packet, once the reader granted its MTU.
     */
    public void setMaxFragmentSize(int maxFragmentSize) {
        // Only messages queued afterwards use the new size; fragments already queued keep theirs.
        this.maxFragmentSize = maxFragmentSize;
    }

    private void queueMessage(int type, byte[] message) {
        // Each fragment carries up to maxFragmentSize - 1 bytes, so the size must be at least 2.
        // With 20, a 45-byte response goes out as 19+19+7 with headers 80, 80, 00. An empty
        // message still sends one header-only fragment.
        int chunk = maxFragmentSize - 1;
        int offset = 0;
        do {
            int end = Math.min(offset + chunk, message.length);
            byte[] fragment = new byte[end - offset + 1];
            fragment[0] = (byte) (end < message.length ? type | MORE_FRAGMENTS : type);
            System.arraycopy(message, offset, fragment, 1, end - offset);
            outgoing.add(fragment);
            offset = end;
        } while (offset < message.length);
    }
}

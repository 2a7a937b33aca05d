/*
 * Stands in for the KeyManager in reader-session tests: openReaderSession hands out one shared
 * ReaderSession that records every command as bytes and replies from the answers deque. Tests
 * steer it through the mutable fields: available false makes opening throw, open reflects close
 * calls, and readbacks counts scheduleReadback calls.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.MobileKeysListener;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Test double of the MobileKeys object (a KeyManager) for reader sessions: its secure element records the commands and answers with
 * the queued responses (9000 when none is queued).
 */
final class FakeMobileKeys {

    /**
     * The 9000 status word returned when no answer is queued.
     */
    static final byte[] OK = {(byte) 0x90, 0x00};

    final List<byte[]> commands = new ArrayList<>();
    final Deque<byte[]> answers = new ArrayDeque<>();
    boolean open = true;
    boolean available = true;
    int readbacks;

    final ReaderSession secureElement = new ReaderSession() {
        @Override
        public ApduResult process(ApduCommand command) {
            commands.add(command.toBytes());
            // Answers are used first in, first out; an empty deque yields OK instead of an error.
            return new ApduResult(answers.isEmpty() ? OK : answers.poll());
        }

        @Override
        public boolean isSessionOpen() {
            return open;
        }

        @Override
        public void close() {
            open = false;
        }
    };

    private final AnalyticsListener analytics = (AnalyticsListener) Proxy.newProxyInstance(
            FakeMobileKeys.class.getClassLoader(), new Class<?>[]{AnalyticsListener.class}, (proxy, method, args) -> null);

    /** A KeyManager whose secure element is the one above; nothing else of it is used. */
    final KeyManager mobileKeys = new KeyManager(null, null, null, null, analytics, null, null, null, null, null, null,
            null) {
        @Override
        public ReaderSession openReaderSession() throws MobileKeysException {
            if (!available) {
                // With no secure element the error carries SECURE_ELEMENT_ERROR.
                throw new MobileKeysException(InternalErrorCode.SECURE_ELEMENT_ERROR, null, "no secure element");
            }
            return secureElement;
        }

        @Override
        public void scheduleReadback() {
            readbacks++;
        }

        @Override
        public void addListener(MobileKeysListener listener) {
        }

        @Override
        public void removeListener(MobileKeysListener listener) {
        }
    };

    /**
     * Builds a SELECT by name command: class 00, instruction A4, P1 04, P2 00, Lc set to the AID
     * length, the AID, then a trailing Le of 00. Four header bytes, Lc and Le give 6 bytes around
     * the AID, so a 7-byte AID makes a 13-byte APDU; bytes 0, 3 and the last stay zero from array
     * creation.
     */
    static byte[] select(byte[] aid) {
        byte[] apdu = new byte[6 + aid.length];
        apdu[1] = (byte) 0xA4;
        apdu[2] = 0x04;
        apdu[4] = (byte) aid.length;
        System.arraycopy(aid, 0, apdu, 5, aid.length);
        return apdu;
    }
}

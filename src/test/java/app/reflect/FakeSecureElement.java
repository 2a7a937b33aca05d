/*
 * Each openReaderSession call counts in opened and returns a new session with its own open flag,
 * while all sessions share the commands list, the answers queue and the closed counter.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Test double of the secure element: its reader sessions record the command APDUs (hex) and answer each with the
 * next queued response (hex, status word included).
 */
class FakeSecureElement extends SeosSecureElementSession {
    final List<String> commands = new ArrayList<>();
    final Queue<String> answers = new ArrayDeque<>();
    int opened;
    int closed;

    FakeSecureElement() {
        super(null, null);
    }

    @Override
    public ReaderSession openReaderSession(byte[] key, boolean appletSelected) {
        opened++;
        return new ReaderSession() {
            boolean open = true;

            @Override
            public ApduResult process(ApduCommand command) {
                // Upper-cased so tests can compare with upper-case hex literals.
                commands.add(command.toHexString().toUpperCase());
                // remove throws on an empty queue, so a test must queue one answer for every
                // command sent.
                return new ApduResult(HexUtils.toBytes(answers.remove()));
            }

            @Override
            public boolean isSessionOpen() {
                return open;
            }

            @Override
            public void close() {
                open = false;
                // Counts close calls across all sessions; closing one session twice counts twice.
                closed++;
            }
        };
    }
}

package app.reflect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A reader's APDUs through the session controller (as the HCE service runs it) to the secure element and back.
 */
public class ReaderSessionControllerTest {

    private static final byte[] OK = FakeMobileKeys.OK;

    private final FakeMobileKeys keys = new FakeMobileKeys();
    private final List<Object> events = new ArrayList<>();

    /** A listener that answers as the HCE service does, for a one-tap session, and records what is posted. */
    private final SessionListener listener = new SessionListener() {
        private final ConnectionController bus = new ConnectionController() {
            @Override
            public void handleSession(Object event) {
                if (event != null) {
                    events.add(event);
                }
            }
        };

        @Override
        public ConnectionController getSessionManager() {
            return bus;
        }

        @Override
        public Logger getLogger() {
            return LoggerFactory.getLogger(ReaderSessionControllerTest.class);
        }

        @Override
        public String getDescription() {
            return "test";
        }

        @Override
        public Object getCurrentSession() {
            return HceConnectionEventsKt.getOpenEvent();
        }

        @Override
        public Object getCredential() {
            return HceConnectionEventsKt.getCloseEvent(1);
        }

        @Override
        public Object handleStatusWord(StatusWord statusWord) {
            return HceConnectionEventsKt.getInfoEvent(ReaderConnectionInfoType.fromStatusWord(statusWord));
        }

        @Override
        public void dispatch(ApduResponse apduResponse) {
        }
    };

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private ReaderSessionController session() {
        return new ReaderSessionController(keys.mobileKeys, listener, SessionChannel.NFC);
    }

    private HceConnectionEvent lastEvent() {
        return (HceConnectionEvent) events.get(events.size() - 1);
    }

    @Test
    public void unknownAidIsAnsweredFileNotFoundWithoutTheSecureElement() {
        byte[] response = session().exchange(FakeMobileKeys.select(new byte[]{(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01}))
                .toBytes();

        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, response);
        assertTrue(keys.commands.isEmpty());
        assertEquals(ReaderConnectionEventType.INFO, lastEvent().getEventType());
        assertEquals(ReaderConnectionInfoType.INFO_APPLICATION_NOT_FOUND, lastEvent().getInfo());
    }

    @Test
    public void knownAidSelectsTheSeosAppletAndAnswersWithItsFci() {
        byte[] aid = SeosConstants.getSeosAppletAid();

        byte[] response = session().exchange(FakeMobileKeys.select(aid)).toBytes();

        assertEquals(1, keys.commands.size());
        ApduCommand seSelect = ApduCommand.parse(keys.commands.get(0));
        assertTrue(seSelect.isSelectAid());
        assertArrayEquals(aid, seSelect.getData());
        byte[] fci = concat(new byte[]{0x6F, (byte) (aid.length + 2), (byte) 0x84, (byte) aid.length}, aid);
        assertArrayEquals(concat(fci, OK), response);
    }

    @Test
    public void errorStatusWordOfTheSecureElementIsReportedAsInfo() {
        keys.answers.add(new byte[]{0x67, 0x00});

        byte[] response = session().exchange(new byte[]{(byte) 0x80, (byte) 0xCB, 0x3F, (byte) 0xFF, 0x00}).toBytes();

        assertArrayEquals(new byte[]{0x67, 0x00}, response);
        assertEquals(ReaderConnectionInfoType.INFO_WRONG_LENGTH, lastEvent().getInfo());
    }

    @Test
    public void withoutSecureElementTheReaderGetsTheErrorAndTheListenerUnknown() {
        keys.available = false;

        byte[] response = session().exchange(FakeMobileKeys.select(SeosConstants.getSeosAppletAid())).toBytes();

        assertArrayEquals(StatusWord.UNKNOWN.toBytes(), response);
        assertEquals(ReaderConnectionInfoType.INFO_TRANSACTION_FAILED, lastEvent().getInfo());
    }
}

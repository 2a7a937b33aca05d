/*
 * Builds the HCE service under Robolectric and feeds it command APDUs as an NFC reader would. A
 * fake keys object records the commands that reach the secure element and answers from a queue. A
 * receiver registered before each test on the shared ConnectionController records every HCE
 * connection event, and is removed after it so tests do not see each other's events. The keys and
 * parameters are static and set per test, because Robolectric creates the service itself and the
 * service reads them through its overridden getters. The NfcParameters' tap count and back-off
 * decide when one opening ends and whether a new session may start.
 */
package app.reflect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.cardemulation.HostApduService;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.EventReceiver;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * NFC taps on the HCE service: its APDUs answered through the session controller, one reader session at a time,
 * and the open, info and close events of one opening.
 */
@RunWith(RobolectricTestRunner.class)
public class CardEmulationServiceTest {

    /**
     * Static so service instances built by Robolectric can reach them; listen replaces keys before
     * each test and service sets the parameters.
     */
    private static FakeMobileKeys keys;
    private static NfcParameters nfcParameters;

    /** The HCE service with this test's keys and parameters; its screen and endpoint checks are hidden-string bound. */
    public static class TestHceService extends HceService {
        @Override
        public MobileKeys mobileKeys() {
            return keys.mobileKeys;
        }

        @Override
        public NfcParameters getNfcParameters() {
            return nfcParameters;
        }

        @Override
        public boolean isNfcAvailable() {
            return true;
        }
    }

    /** The posted events: their type, or for an info event its info. */
    private final List<Object> events = new ArrayList<>();
    private final EventReceiver receiver = event -> {
        HceConnectionEvent e = (HceConnectionEvent) event;
        // Info events are stored as their info type and every other event as its event type, so
        // one list shows the whole sequence.
        events.add(e.getEventType() == ReaderConnectionEventType.INFO ? e.getInfo() : e.getEventType());
    };

    @Before
    public void listen() {
        keys = new FakeMobileKeys();
        ConnectionController.getInstance().addReceiver(receiver, HceConnectionEvent.class);
    }

    @After
    public void stopListening() {
        ConnectionController.getInstance().removeReceiver(receiver, HceConnectionEvent.class);
    }

    private static TestHceService service(int taps, long backOff) {
        // Only the back-off and the number of taps that make one opening vary between tests.
        nfcParameters = new NfcParameters(false, () -> true, 0, backOff, taps);
        return Robolectric.buildService(TestHceService.class).create().get();
    }

    private static byte[] tap(TestHceService service) {
        // A select of the applet AID, the first command of each reader session in these tests.
        return service.processCommandApdu(FakeMobileKeys.select(SeosConstants.getSeosAppletAid()), null);
    }

    @Test
    public void oneTapIsAnsweredThroughTheSecureElementAndEndsTheOpening() {
        TestHceService service = service(1, 0);
        byte[] aid = SeosConstants.getSeosAppletAid();
        byte[] command = {(byte) 0x80, (byte) 0xCB, 0x3F, (byte) 0xFF, 0x00};
        // Answers are consumed in order: OK for the applet select, then 0x67 0x00 for the command
        // that follows.
        keys.answers.add(FakeMobileKeys.OK);
        keys.answers.add(new byte[]{0x67, 0x00});

        byte[] fci = tap(service);
        byte[] response = service.processCommandApdu(command, null);
        // With a tap count of 1, this deactivation ends the opening and closes the secure element
        // channel.
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);

        // the Seos applet is selected on the secure element and the reader gets its FCI
        assertArrayEquals(aid, ApduCommand.parse(keys.commands.get(0)).getData());
        // Four header bytes, the AID and the two OK bytes make aid.length + 6; the second header
        // byte is aid.length + 2, the length of what follows it up to the status.
        assertArrayEquals(ByteBuffer.allocate(aid.length + 6).put(new byte[]{0x6F, (byte) (aid.length + 2), (byte) 0x84,
                (byte) aid.length}).put(aid).put(FakeMobileKeys.OK).array(), fci);
        assertArrayEquals(new byte[]{0x67, 0x00}, response);
        assertArrayEquals(command, keys.commands.get(1));
        assertFalse(keys.open);
        assertEquals(1, keys.readbacks);
        assertEquals(List.of(ReaderConnectionEventType.OPENED, ReaderConnectionInfoType.INFO_WRONG_LENGTH,
                ReaderConnectionEventType.CLOSED), events);
    }

    @Test
    public void withoutSecureElementOrForAnUnknownAidTheReaderGetsTheError() {
        TestHceService service = service(1, 0);
        // With no secure element available the first tap gets the unknown status word back.
        keys.available = false;
        assertArrayEquals(StatusWord.UNKNOWN.toBytes(), tap(service));

        keys.available = true;
        byte[] unknownAid = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
        // An unknown AID is answered with 6A 82 without any command reaching the secure element.
        byte[] response = service.processCommandApdu(FakeMobileKeys.select(unknownAid), null);
        service.onDeactivated(HostApduService.DEACTIVATION_DESELECTED);

        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, response);
        assertTrue(keys.commands.isEmpty());
        assertEquals(List.of(ReaderConnectionEventType.OPENED, ReaderConnectionInfoType.INFO_TRANSACTION_FAILED,
                ReaderConnectionInfoType.INFO_APPLICATION_NOT_FOUND, ReaderConnectionEventType.CLOSED), events);
    }

    @Test
    public void aSecondServiceGetsNoAnswerWhileAReaderSessionRuns() {
        TestHceService first = service(1, 0);
        // Built without calling service, so it shares the static parameters set for first.
        TestHceService second = Robolectric.buildService(TestHceService.class).create().get();

        tap(first);

        // A null from processCommandApdu means no answer while the first service still holds the
        // reader session.
        assertNull(tap(second));
        first.onDeactivated(HostApduService.DEACTIVATION_DESELECTED);
    }

    @Test
    public void noNewSessionDuringTheBackOff() {
        TestHceService service = service(1, 60_000);
        tap(service);
        service.onDeactivated(HostApduService.DEACTIVATION_DESELECTED);

        // This tap falls inside the 60 000 back-off after the first session closed, so it also
        // gets null.
        assertNull(tap(service));
    }

    @Test
    public void twoTapsMakeOneOpening() {
        TestHceService service = service(2, 0);

        tap(service);
        service.onDeactivated(HostApduService.DEACTIVATION_DESELECTED);
        // The short idle between taps keeps the second tap in the same opening; the later 1 s idle
        // lets that opening close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(service);
        service.onDeactivated(HostApduService.DEACTIVATION_DESELECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(List.of(ReaderConnectionEventType.OPENED, ReaderConnectionEventType.CLOSED), events);
    }
}

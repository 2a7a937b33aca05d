/*
 * Tests OpeningTrigger.openReader and OpeningPolicy.shouldOpen through recording actions.
 * openNetwork stores the reader and the fallback flag it receives, and doNotOpen counts refusals.
 * The readers differ only in isNetworkSupported. As traced below, true from shouldOpen leaves the
 * reader to BLE, while false means it is handled over the network or not opened.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger.ConnectionMode;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.internal.DoNotOpenNetworkAction;
import com.assaabloy.mobilekeys.api.ble.internal.DoOpenNetworkAction;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Choosing how a reader is opened: over BLE, over the network, or not at all.
 */
public class OpeningPolicyTest {

    private Reader networkOpened;
    /**
     * Boolean rather than boolean, so a null shows that the network action was never called.
     */
    private Boolean fallbackToBle;
    private int notOpened;

    private final DoOpenNetworkAction openNetwork = (reader, type, fallback) -> {
        networkOpened = reader;
        fallbackToBle = fallback;
    };
    private final DoNotOpenNetworkAction doNotOpen = () -> notOpened++;

    private static Reader reader(boolean networkSupported) {
        return new Reader("00:11:22:33:44:55", "door", null) {
            @Override
            public boolean isNetworkSupported() {
                return networkSupported;
            }
        };
    }

    private boolean shouldOpen(OpeningTrigger trigger, Reader reader) {
        // Every case passes null as the first argument and PROXIMITY as the opening type.
        return OpeningPolicy.shouldOpen(null, trigger, OpeningType.PROXIMITY, reader, openNetwork, doNotOpen);
    }

    @Test
    public void bleOnlyTriggerOpensTheReaderOverBle() {
        OpeningTrigger trigger = new OpeningTrigger(ConnectionMode.BLE_ONLY, null, true);
        List<Reader> bleOpened = new ArrayList<>();
        // The BLE action records the readers it gets; the network and refusal actions are the
        // shared recorders.
        trigger.attach(null, (reader, type) -> bleOpened.add(reader), openNetwork, doNotOpen);
        Reader reader = reader(true);

        trigger.openReader(reader, OpeningType.MOTION);

        assertEquals(Collections.singletonList(reader), bleOpened);
        assertNull(networkOpened);
    }

    @Test
    public void networkReaderIsOpenedOverTheNetworkWithFallbackToBle() {
        OpeningTrigger trigger = new OpeningTrigger(ConnectionMode.BLE_AND_NETWORK, null, true);
        List<Reader> bleOpened = new ArrayList<>();
        trigger.attach(null, (r, type) -> bleOpened.add(r), openNetwork, doNotOpen);
        Reader reader = reader(true);

        // Under BLE_AND_NETWORK, a network-supported reader goes to the network action with
        // fallback true, and the BLE action stays unused.
        trigger.openReader(reader, OpeningType.PROXIMITY);

        assertTrue(bleOpened.isEmpty());
        assertEquals(reader, networkOpened);
        assertTrue(fallbackToBle);
    }

    @Test
    public void networkOnlyNeverFallsBackToBle() {
        // The network action is still called, with fallback false. assertFalse on the Boolean
        // would throw on a null, so this also proves the call happened.
        assertFalse(shouldOpen(new OpeningTrigger(ConnectionMode.NETWORK_ONLY, null, true), reader(true)));
        assertFalse(fallbackToBle);
    }

    @Test
    public void networkConditionRefusingLeavesTheReaderToBle() {
        // The condition refuses every reader. shouldOpen therefore returns true without calling
        // either the network action or the refusal action.
        OpeningTrigger trigger = new OpeningTrigger(ConnectionMode.BLE_AND_NETWORK, r -> false, false);

        assertTrue(shouldOpen(trigger, reader(true)));
        assertNull(networkOpened);
        assertEquals(0, notOpened);
    }

    @Test
    public void networkOnlyWithoutNetworkSupportIsNotOpened() {
        // A reader without network support and a refusing condition both end in doNotOpen, once
        // per call, for a count of 2.
        assertFalse(shouldOpen(new OpeningTrigger(ConnectionMode.NETWORK_ONLY, null, false), reader(false)));
        assertFalse(shouldOpen(new OpeningTrigger(ConnectionMode.NETWORK_ONLY, r -> false, false), reader(true)));
        assertNull(networkOpened);
        assertEquals(2, notOpened);
    }
}

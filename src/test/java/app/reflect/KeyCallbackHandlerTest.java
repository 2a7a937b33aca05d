/*
 * Tests KeyCallbackHandler with a queue double that only records scheduled tasks and a network
 * double that records waiting actions and unregistrations. The clock is the time field, returned
 * by the overridden now(), so tests move time by hand.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The readback trigger: a key readback is queued at once when the network is available, else once it becomes
 * available, and not again within the retry interval.
 */
public class KeyCallbackHandlerTest {

    private final List<QueueTask> scheduled = new ArrayList<>();
    private final List<CompletionAction> waiting = new ArrayList<>();
    private boolean networkAvailable;
    private int unregistered;
    private long time = 100_000L;

    private final SyncCallback queue = new SyncCallback() {
        public boolean isBusy() { return false; }
        // submit and post throw, so a test fails if the handler queues work any way but schedule.
        public void submit(QueueTask task) { throw new UnsupportedOperationException(); }
        public void post(QueueTask task) { throw new UnsupportedOperationException(); }
        public void schedule(QueueTask task) { scheduled.add(task); }
    };

    private final TransactionObserver network = new TransactionObserver() {
        public boolean isNetworkAvailable() { return networkAvailable; }
        public void runWhenNetworkAvailable(CompletionAction action) { waiting.add(action); }
        public void stopWaitingForNetwork() { unregistered++; }
    };

    private final KeyCallbackHandler handler = new KeyCallbackHandler(queue, network, null) {
        @Override
        public long now() {
            return time;
        }
    };

    @Test
    public void readbackIsQueuedAtOnceWhenNetworkIsAvailable() {
        networkAvailable = true;

        handler.retryIfDue();

        assertEquals(1, scheduled.size());
        // The queued readback is a CallbackWrapper.
        assertTrue(scheduled.get(0) instanceof CallbackWrapper);
        assertTrue(waiting.isEmpty());
    }

    @Test
    public void readbackWaitsForTheNetwork() {
        // The network starts unavailable, so retry registers the handler itself as the action to
        // run later.
        handler.retry();

        assertTrue(scheduled.isEmpty());
        assertEquals(1, waiting.size());
        assertSame(handler, waiting.get(0));

        networkAvailable = true;
        // Running the registered action once the network is up schedules the readback and
        // unregisters the wait exactly once.
        waiting.get(0).execute();

        assertEquals(1, scheduled.size());
        assertEquals(1, unregistered);
    }

    @Test
    public void attemptWithinTheRetryIntervalIsSkipped() {
        networkAvailable = true;
        handler.retryIfDue();

        // 4999 ms after the first attempt is still inside the retry interval; one more millisecond
        // lets the next attempt through, so the interval is 5000 ms with the boundary included.
        time += 4_999L;
        handler.retryIfDue();
        assertEquals(1, scheduled.size());

        time += 1L;
        handler.retryIfDue();
        assertEquals(2, scheduled.size());
    }
}

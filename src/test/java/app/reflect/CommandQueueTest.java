/*
 * Checks CommandQueue's submit, post and schedule with tasks that block on a latch until the test
 * releases them, so a task can be held running while the queue's state is checked. Each task
 * records when it runs and, through the SyncResult it returns, the thread its result is reported
 * on. The callback executor starts a new thread named callbacks for every command, so the recorded
 * name shows where results were delivered. Done latches bounded at 5 s keep a stuck queue from
 * hanging the tests.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The task queue: one submitted task at a time (SDK_BUSY otherwise), posted tasks run regardless, scheduled tasks
 * wait until the queue is free, and every result is told on the callback executor.
 */
public class CommandQueueTest {

    /**
     * Written from task threads, callback threads and the test thread, hence the copy-on-write
     * list.
     */
    private final List<String> told = new CopyOnWriteArrayList<>();
    /**
     * A fresh thread per callback; its name lets tests assert where notifyCompleted ran.
     */
    private final Executor callbackExecutor = command -> new Thread(command, "callbacks").start();

    /**
     * The task waits up to 5 s for release, so a latch of count 0 lets it run at once; its result
     * records the callback thread and counts down done.
     */
    private QueueTask task(String name, CountDownLatch release, CountDownLatch done) {
        return () -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            told.add(name + " ran");
            return new SyncResult() {
                @Override
                public void notifyCompleted() {
                    told.add(name + " on " + Thread.currentThread().getName());
                    done.countDown();
                }

                @Override
                public boolean isSuccessful() {
                    return true;
                }
            };
        };
    }

    @Test
    public void secondSubmitIsRefusedWhileTheFirstRunsAndAcceptedAfterItsResult() throws Exception {
        CommandQueue queue = new CommandQueue(callbackExecutor);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The first task stays blocked on release, so the queue is still busy when the second
        // submit arrives.
        queue.submit(task("first", release, done));
        assertTrue(queue.isBusy());
        try {
            queue.submit(task("second", new CountDownLatch(0), new CountDownLatch(1)));
            fail("a second submit while one runs must be refused");
        } catch (ApiException e) {
            assertEquals(InternalErrorCode.SDK_BUSY, e.getErrorCode());
        }
        release.countDown();
        // Once the first result has been reported, the queue must be free and a new submit
        // accepted.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertFalse(queue.isBusy());
        assertTrue(told.contains("first on callbacks"));

        CountDownLatch third = new CountDownLatch(1);
        queue.submit(task("third", new CountDownLatch(0), third));
        assertTrue(third.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void postRunsAfterTheRunningTaskWithoutTheBusyRule() throws Exception {
        CommandQueue queue = new CommandQueue(callbackExecutor);
        CountDownLatch release = new CountDownLatch(1);
        // Count 2: one countdown from each task's result.
        CountDownLatch done = new CountDownLatch(2);
        queue.submit(task("submitted", release, done));
        // Posted while the submitted task is blocked; it is not refused, yet the indexes below
        // require it to run only after the submitted one.
        queue.post(task("posted", new CountDownLatch(0), done));
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(told.indexOf("submitted ran") >= 0);
        assertTrue(told.indexOf("posted ran") > told.indexOf("submitted ran"));
        assertTrue(told.contains("posted on callbacks"));
    }

    @Test
    public void scheduledTaskWaitsUntilTheSubmittedOneHasEnded() throws Exception {
        CommandQueue queue = new CommandQueue(callbackExecutor);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        CountDownLatch scheduledDone = new CountDownLatch(1);
        queue.submit(task("submitted", release, done));
        queue.schedule(task("scheduled", new CountDownLatch(0), scheduledDone));
        // Half the queue delay in, the scheduled task must not have run while the submitted one
        // still blocks.
        Thread.sleep(DelayProvider.getDelay() / 2);
        assertEquals(1, scheduledDone.getCount());
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Three delay periods give the scheduled task room to start once the queue is free.
        assertTrue(scheduledDone.await(3 * DelayProvider.getDelay(), TimeUnit.MILLISECONDS));
        assertTrue(told.contains("scheduled on callbacks"));
    }

    @Test
    public void failedTaskIsToldToItsCallbackAsMobileKeysException() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        List<MobileKeysException> failures = new CopyOnWriteArrayList<>();
        MobileKeysCallback callback = new MobileKeysCallback() {
            @Override public void handleMobileKeysTransactionCompleted() { done.countDown(); }
            @Override public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                failures.add(e);
                done.countDown();
            }
        };
        // The task returns a CallbackNotifier carrying an ApiException; the callback must receive
        // it as a MobileKeysException with the same error code and the status "404".
        new CommandQueue(callbackExecutor).submit(() -> new CallbackNotifier(callback,
                new ApiException(InternalErrorCode.ENDPOINT_ERROR, "404")));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(InternalErrorCode.ENDPOINT_ERROR, failures.get(0).getErrorCode());
        assertEquals("404", failures.get(0).getErrorStatus());
    }
}

/*
 * Runs queue tasks on one scheduler thread, wrapping each in an ExecutorTask that carries the
 * callback executor. submit accepts a task only when no earlier submitted task is still pending
 * and otherwise throws SDK_BUSY. post enqueues a task with no busy check and no tracking. schedule
 * enqueues a ScheduledTask built from this queue, the task wrapped in a ScheduledSubmit, and the
 * delay from DelayProvider.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandQueue implements SyncCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandQueue.class);

    /**
     * With a single thread, tasks from submit, post and schedule run one after another in the
     * order they were enqueued.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor((runnable) -> {
                return new Thread(runnable, StringDecoder.decodeString("", (char) (SplitMixRandom.nextInt() ^ 0x98040444), (char) (CharCodesD.nextInt() ^ 0x4cdef987), (char) (CharCodesD.nextInt() ^ 0x4cdef9a3)));
            });

    private final Executor callbackExecutor;

    /**
     * Only submit sets this, so posted tasks never make isBusy report true.
     */
    private ExecutorTask currentTask;

    public CommandQueue(Executor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public synchronized boolean isBusy() {
        // The result is false before the first submit (null) and again once that task has run.
        return this.currentTask != null && !this.currentTask.hasRun();
    }

    @Override
    public synchronized void submit(QueueTask queueTask) {
        queueTask.getClass().getSimpleName();
        // The check and the assignment share this object's lock, so of two concurrent submits only
        // one can pass while a task is pending.
        if (!isBusy()) {
            currentTask = new ExecutorTask(queueTask, callbackExecutor);
            scheduler.execute(currentTask);
        } else {
            throw new ApiException(InternalErrorCode.SDK_BUSY);
        }
    }

    @Override
    public synchronized void post(QueueTask queueTask) {
        queueTask.getClass().getSimpleName();
        scheduler.execute(new ExecutorTask(queueTask, callbackExecutor));
    }

    @Override
    public void schedule(QueueTask queueTask) {
        queueTask.getClass().getSimpleName();
        scheduler.execute(new ScheduledTask(
                scheduler, new ScheduledSubmit(this, queueTask), DelayProvider.getDelay(), callbackExecutor));
    }
}

package app.reflect;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Tries a task on the scheduler, and tries again after the delay as long as the attempt did not run it. Once it
 * has run, its result is told on the callback executor.
 */
public class ScheduledTask implements Runnable {

    private final ScheduledExecutorService scheduler;
    private final Callable<TaskOutcome.Result> attempt;
    private final long delay;
    private final Executor executor;

    public ScheduledTask(ScheduledExecutorService scheduler, Callable<TaskOutcome.Result> attempt, long delay,
                         Executor executor) {
        this.scheduler = scheduler;
        this.attempt = attempt;
        this.delay = delay;
        this.executor = executor;
    }

    @Override
    public void run() {
        TaskOutcome.Result outcome;
        try {
            // An exception from the attempt ends the retries: nothing is rescheduled and no result
            // is delivered.
            outcome = attempt.call();
        } catch (Exception e) {
            return;
        }
        // A task that ran without a result is told to nobody.
        if (!outcome.ran) {
            scheduler.schedule(this, delay, TimeUnit.MILLISECONDS);
        } else if (outcome.result != null) {
            executor.execute(new ListenerRunner(outcome.result));
        }
    }
}

package app.reflect;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Tries a task on the scheduler, and tries again after the delay as long as the attempt did not run it. Once it
 * has run, its result is told.
 */
public class ScheduledTask implements Runnable {

    private final ScheduledExecutorService scheduler;
    private final Callable<TaskOutcome.Result> attempt;
    private final long delay;

    public ScheduledTask(ScheduledExecutorService scheduler, Callable<TaskOutcome.Result> attempt, long delay) {
        this.scheduler = scheduler;
        this.attempt = attempt;
        this.delay = delay;
    }

    @Override
    public void run() {
        TaskOutcome.Result outcome;
        try {
            outcome = attempt.call();
        } catch (Exception e) {
            return;
        }
        if (!outcome.ran) {
            scheduler.schedule(this, delay, TimeUnit.MILLISECONDS);
        } else if (outcome.result != null) {
            outcome.result.notifyCompleted();
        }
    }
}

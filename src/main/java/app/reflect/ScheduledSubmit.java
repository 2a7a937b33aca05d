/*
 * Makes one attempt to run a queue task. If the queue is not busy, it resolves the task on the
 * calling thread and returns a ran outcome holding the result. Otherwise it returns the shared
 * NOT_RUN outcome, which ScheduledTask answers by rescheduling.
 */
package app.reflect;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledSubmit implements Callable<TaskOutcome.Result>
{
	private static final Logger logger = LoggerFactory.getLogger(ScheduledSubmit.class);
	private final SyncCallback queue;
	private final QueueTask task;

	public ScheduledSubmit(SyncCallback queue, QueueTask task)
	{
		this.queue = queue;
		this.task = task;
	}

	@Override
	public TaskOutcome.Result call() throws Exception
	{
		if (!queue.isBusy())
		{
			task.getClass().getSimpleName();
			SyncResult result = task.resolve();
			return new TaskOutcome.Result(true, result);
		}
		else
		{
			return TaskOutcome.NOT_RUN;
		}
	}
}

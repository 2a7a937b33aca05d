package app.reflect;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledSubmit implements Callable<TaskOutcome.Result>
{
	private static final Logger logger = LoggerFactory.getLogger(ScheduledSubmit.class);
	private final SyncCallback transaction;
	private final QueueTask settings;

	public ScheduledSubmit(SyncCallback transaction, QueueTask settings)
	{
		this.transaction = transaction;
		this.settings = settings;
	}

	@Override
	public TaskOutcome.Result call() throws Exception
	{
		if (!transaction.isBusy())
		{
			settings.getClass().getSimpleName();
			SyncResult result = settings.resolve();
			return new TaskOutcome.Result(true, result);
		}
		else
		{
			return TaskOutcome.NOT_RUN;
		}
	}
}

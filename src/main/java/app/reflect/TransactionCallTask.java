package app.reflect;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionCallTask implements Callable<TaskOutcome.Result>
{
	private static final Logger logger = LoggerFactory.getLogger(TransactionCallTask.class);
	private final SyncCallback transaction;
	private final QueueTask settings;

	public TransactionCallTask(SyncCallback transaction, QueueTask settings)
	{
		this.transaction = transaction;
		this.settings = settings;
	}

	@Override
	public TaskOutcome.Result call() throws Exception
	{
		if (!transaction.isPending())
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

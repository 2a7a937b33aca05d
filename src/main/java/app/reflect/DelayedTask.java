/*
 * Delivers a stored result to a ResultListener after a delay, scheduling and cancelling itself as
 * a Runnable through BleContextProvider. The scheduled flag gates run, so a run that arrives after
 * cancel does nothing.
 */
package app.reflect;

public class DelayedTask<TCallbackObject> implements Runnable
{
	private final BleContextProvider executor;
	private final long delayMillis;
	private final boolean oneShot;
	/**
	 * Set by every schedule call; cleared by cancel or after a one-shot delivery.
	 */
	private boolean scheduled;
	private final ResultListener<TCallbackObject> listener;
	private TCallbackObject result;

	public DelayedTask(BleContextProvider executor, ResultListener<TCallbackObject> listener, long delayMillis)
	{
		this(executor, listener, delayMillis, false);
	}

	public DelayedTask(BleContextProvider executor, ResultListener<TCallbackObject> listener, long delayMillis, boolean oneShot)
	{
		this.listener = listener;
		this.delayMillis = delayMillis;
		this.executor = executor;
		this.oneShot = oneShot;
		this.scheduled = false;
	}

	@Override
	public void run()
	{
		if (scheduled)
		{
			// A repeating task hands the same stored result to the listener on every run.
			listener.onResult(result);
			// Reschedules itself with the default delay unless the flag is set
			if (!oneShot)
			{
				executor.schedule(this, delayMillis);
				scheduled = true;
			}
			else
			{
				scheduled = false;
			}
		}
	}

	public void scheduleResultDelayed(TCallbackObject result, long delayMillis)
	{
		// Overwrites any pending result, so a run that is still queued delivers the newer value.
		this.result = result;
		this.scheduled = true;
		executor.schedule(this, delayMillis);
	}

	public void scheduleResult(TCallbackObject result)
	{
		scheduleResultDelayed(result, delayMillis);
	}

	/**
	 * The listener receives null here, as it does with scheduleAfter.
	 */
	public void scheduleDefault()
	{
		scheduleResultDelayed(null, delayMillis);
	}

	public void scheduleAfter(long delayMs)
	{
		scheduleResultDelayed(null, delayMs);
	}

	public void cancel()
	{
		scheduled = false;
		executor.cancel(this);
	}

	public boolean isScheduled()
	{
		return scheduled;
	}

	public long getDelayMillis()
	{
		return delayMillis;
	}
}

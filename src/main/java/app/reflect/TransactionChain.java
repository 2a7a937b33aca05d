/*
 * Runs a non-empty list of QueueTask objects as a single QueueTask.
 */
package app.reflect;

import java.util.List;

public class TransactionChain implements QueueTask
{
	private final List<QueueTask> transactions;
	public TransactionChain(List<QueueTask> transactions)
	{
		// Rejecting an empty list ensures that resolve never returns its initial null.
		if (transactions.isEmpty())
		{
			throw new IllegalStateException(StringDecoder.decodeString("", (char) (CharCodesA.nextCode() ^ 3132189341L), (char) (XorShiftRandom.nextInt() ^ 2864399126L)));
		}
		else
		{
			// The list is stored as given, so later changes the caller makes to it affect resolve.
			this.transactions = transactions;
		}
	}

	// Resolves the transactions in order and stops at the first unsuccessful one
	@Override
	public SyncResult resolve()
	{
		SyncResult result = null;
		for (QueueTask transaction : transactions)
		{
			result = transaction.resolve();
			if (!result.isSuccessful())
			{
				break;
			}
		}
		// This is the result of the first failing task, or of the last task when every task
		// succeeds.
		return result;
	}
}

package app.reflect;

public interface TransactionObserver
{
	boolean isFinished();

	void onStatus(CompletionAction action);

	void onComplete();
}

/*
 * Reports whether a network is available, defers a CompletionAction until one is, or stops that
 * wait.
 */
package app.reflect;

public interface TransactionObserver
{
	boolean isNetworkAvailable();

	void runWhenNetworkAvailable(CompletionAction action);

	void stopWaitingForNetwork();
}

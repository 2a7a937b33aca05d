/*
 * A single action with no arguments, such as the one TransactionObserver runs once a network is
 * available.
 */
package app.reflect;

public interface CompletionAction
{
	void execute();
}

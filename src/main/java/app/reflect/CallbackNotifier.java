/*
 * Turns a transaction outcome into a call on a MobileKeysCallback: a null ApiException means
 * notifyCompleted reports completion, otherwise failure, and isSuccessful reports the same choice.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public class CallbackNotifier implements SyncResult
{
	private final MobileKeysCallback callback;
	private final ApiException error;

	public CallbackNotifier(MobileKeysCallback callback, ApiException e)
	{
		this.callback = callback;
		this.error = e;
	}

	public CallbackNotifier(MobileKeysCallback callback)
	{
		this(callback, null);
	}

	@Override
	public void notifyCompleted()
	{
		if (error != null)
		{
			// The failure report copies the error code, cause and status of the ApiException into
			// a new MobileKeysException.
			callback.handleMobileKeysTransactionFailed(new MobileKeysException(error.getErrorCode(), error.getCause(), error.getErrorStatus()));
		}
		else
		{
			callback.handleMobileKeysTransactionCompleted();
		}
	}

	@Override
	public boolean isSuccessful()
	{
		return error == null;
	}
}

/*
 * Supplies an Android Handler to HandlerProvider by setting its inherited handler field.
 */
package app.reflect;

import android.os.Handler;

public class TransactionHandlerImpl extends HandlerProvider
{
	public TransactionHandlerImpl(Handler handler)
	{
		this.handler = handler;
	}
}

package app.reflect;

import android.os.Handler;

public class TransactionHandlerImpl extends HandlerBase
{
	public TransactionHandlerImpl(Handler handler)
	{
		this.handler = handler;
	}
}

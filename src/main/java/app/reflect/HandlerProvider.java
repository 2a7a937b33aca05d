package app.reflect;

import android.os.Handler;

/**
 * Holds the {@link Handler} that work is posted to.
 */
public abstract class HandlerProvider {
    /**
     * Set by the subclass; getHandler returns null until it is.
     */
    protected Handler handler;

    public Handler getHandler() {
        return handler;
    }
}

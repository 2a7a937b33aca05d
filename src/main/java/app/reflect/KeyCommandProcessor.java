package app.reflect;

/**
 * Provides access to the error listener.
 */
public interface KeyCommandProcessor {
    ErrorListener getErrorListener();
}

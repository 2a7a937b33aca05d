package app.reflect;

/**
 * Provides access to the error listener.
 */
public interface KeyCommandProcessor {
    AnalyticsListener getErrorListener();
}

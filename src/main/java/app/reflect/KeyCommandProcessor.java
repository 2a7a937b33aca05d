package app.reflect;

/**
 * Provides access to the error listener.
 */
public interface KeyCommandProcessor {
    ErrorListener getErrorListener();

    default AnalyticsListener analyticsListener() {
        return getErrorListener();
    }

    default AnalyticsListener getListener() {
        return getErrorListener();
    }

    default AnalyticsListener getAnalytics() {
        return getErrorListener();
    }
}

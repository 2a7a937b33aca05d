package app.reflect;

/**
 * The SDK's analytics sink. Events are sent with {@link #trackEvent}; the other send methods are the names
 * the SDK's parts call it under.
 */
public interface AnalyticsListener {

    void setUserSuperProperty(String name);

    void updateSuperProperties();

    void timeEvent(AnalyticsEvent.Timed event);

    void setSuperProperty(String deviceName, int timeout);

    void trackEvent(AnalyticsEvent event);

    default void onEvent(AnalyticsEvent event) {
        trackEvent(event);
    }

    default void onUpdate(AnalyticsEvent event) {
        trackEvent(event);
    }

    default void report(AnalyticsEvent event) {
        trackEvent(event);
    }

    default void onError(AnalyticsEvent event) {
        trackEvent(event);
    }

    /** Registers the super properties again once the stored credentials changed. */
    default void reportError() {
        updateSuperProperties();
    }
}

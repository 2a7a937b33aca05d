package app.reflect;

/**
 * The SDK's analytics sink. Events are sent with {@link #trackEvent}.
 */
public interface AnalyticsListener {

    void setUserSuperProperty(String name);

    void updateSuperProperties();

    /**
     * The clock runs until an event of the same name is tracked.
     */
    void timeEvent(AnalyticsEvent.Timed event);

    void setSuperProperty(String deviceName, int timeout);

    void trackEvent(AnalyticsEvent event);
}

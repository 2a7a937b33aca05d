package app.reflect;

/**
 * The name under which the SDK hands its {@link AnalyticsListener} around.
 */
public interface ErrorListener extends AnalyticsListener {
}

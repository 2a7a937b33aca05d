package com.assaabloy.mobilekeys.api;

/**
 * Parameters the application gives for the SDK's analytics events.
 */
public class EventParameters {
    private final Number customEventValue;

    /**
     * Null means no custom value, as in the configuration builder's default.
     */
    public EventParameters(Number customEventValue) {
        this.customEventValue = customEventValue;
    }

    /**
     * A value the application adds to every event, or {@code null} for none.
     */
    public Number customEventValue() {
        return customEventValue;
    }
}

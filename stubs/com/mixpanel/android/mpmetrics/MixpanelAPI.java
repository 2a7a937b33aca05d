// Replacement for the Mixpanel Android client (not served here): the called members only, recording events locally.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Mixpanel Android client (com.mixpanel.android:mixpanel-android), which cannot be had here.
 * It has only the members the SDK calls, and records the tracked events in memory instead of sending them:
 * each event carries the registered super properties, its own properties and, when it was timed, its duration.
 */
public class MixpanelAPI {

    private static final Map<String, MixpanelAPI> INSTANCES = new HashMap<>();

    private final Map<String, Object> superProperties = new LinkedHashMap<>();
    private final Map<String, Long> timedEvents = new HashMap<>();
    private final List<Event> trackedEvents = new ArrayList<>();

    /** A tracked event as it would have been sent. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> properties;

        Event(String name, Map<String, Object> properties) {
            this.name = name;
            this.properties = Collections.unmodifiableMap(properties);
        }
    }

    MixpanelAPI() {
    }

    /** The instance of the project with the given token, one a process. */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = INSTANCES.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            INSTANCES.put(token, instance);
        }
        return instance;
    }

    public synchronized void registerSuperPropertiesMap(Map<String, Object> superProperties) {
        this.superProperties.putAll(superProperties);
    }

    public synchronized void unregisterSuperProperty(String superPropertyName) {
        superProperties.remove(superPropertyName);
    }

    /** Starts the timer of the event; its duration in seconds is added when it is tracked. */
    public synchronized void timeEvent(String eventName) {
        timedEvents.put(eventName, System.currentTimeMillis());
    }

    public synchronized void trackMap(String eventName, Map<String, Object> properties) {
        Map<String, Object> values = new LinkedHashMap<>(superProperties);
        if (properties != null) {
            values.putAll(properties);
        }
        Long start = timedEvents.remove(eventName);
        if (start != null) {
            values.put("$duration", (System.currentTimeMillis() - start) / 1000.0);
        }
        trackedEvents.add(new Event(eventName, values));
    }

    /** The events tracked so far, oldest first. */
    public synchronized List<Event> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }
}

package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.assaabloy.mobilekeys.api.EventParameters;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The analytics sink: events pass the tracker chain and reach the analytics client with the common properties. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerImplTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private boolean networkAvailable = true;

    private final SettingsStore settings = (SettingsStore) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{SettingsStore.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getTimeout":
                        return TimeUnit.HOURS.toMillis(3);
                    case "hasCredentials":
                        return true;
                    default:
                        return method.getReturnType() == String.class ? method.getName() : null;
                }
            });

    private final TransactionObserver network = (TransactionObserver) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{TransactionObserver.class},
            (proxy, method, args) -> method.getName().equals("isFinished") ? networkAvailable : null);

    private List<MixpanelAPI.Event> tracked(EventManagerImpl tracker) throws Exception {
        Field field = EventManagerImpl.class.getDeclaredField("mixpanel");
        field.setAccessible(true);
        return ((MixpanelAPI) field.get(tracker)).getTrackedEvents();
    }

    private EventManagerImpl tracker(Number customValue) {
        return new EventManagerImpl(context, settings, network, "app-1", new EventParameters(customValue),
                Arrays.<EventTracker>asList(new TimeSyncValidator(), new ContextEventListener(context, "app-1"),
                        new EventParameterListener()));
    }

    @Test
    public void eventIsSentWithItsPropertiesTimeoutAndNetworkState() throws Exception {
        EventManagerImpl tracker = tracker((short) 7);
        int before = tracked(tracker).size();

        tracker.trackEvent(new HttpStatusException(503, InternalErrorCode.SERVER_COMMUNICATION_FAILED));
        networkAvailable = false;
        tracker.trackEvent(new HttpStatusException(503, InternalErrorCode.SERVER_COMMUNICATION_FAILED));

        List<MixpanelAPI.Event> events = tracked(tracker);
        assertEquals(before + 2, events.size());
        MixpanelAPI.Event online = events.get(before);
        MixpanelAPI.Event offline = events.get(before + 1);
        assertEquals("HTTP_STATUS_AND_CODE", online.name);
        Map<String, Object> properties = online.properties;
        for (Object value : new Object[]{503, "SERVER_COMMUNICATION_FAILED", 3L, "app-1", (short) 7}) {
            assertTrue(String.valueOf(value), properties.containsValue(value));
        }
        // the network state is the only property that differs between the two events
        List<String> changed = new ArrayList<>();
        for (String key : properties.keySet()) {
            if (!properties.get(key).equals(offline.properties.get(key))) {
                changed.add(key);
            }
        }
        assertEquals(1, changed.size());
        assertEquals(true, properties.get(changed.get(0)));
        assertEquals(false, offline.properties.get(changed.get(0)));
    }

    @Test
    public void timeoutIsReportedOnceUntilItChanges() throws Exception {
        EventManagerImpl tracker = tracker(null);
        int before = tracked(tracker).size();

        tracker.setSuperProperty("reader", 30);
        tracker.setSuperProperty("reader", 30);
        assertEquals(before + 1, tracked(tracker).size());
        assertEquals("INTERVAL", tracked(tracker).get(before).name);

        tracker.setSuperProperty("reader", 45);
        assertEquals(before + 2, tracked(tracker).size());
    }

    @Test
    public void timingWithoutPendingSampleIsDropped() throws Exception {
        EventManagerImpl tracker = tracker(null);
        int before = tracked(tracker).size();

        tracker.trackEvent(new PairDelta(12, 34));

        assertEquals(before, tracked(tracker).size());
    }
}

/*
 * Builds an EventManagerImpl over a tracker chain and checks what the analytics client finally
 * writes to its local event database. Settings and network state come from dynamic proxies, and
 * the network flag can be changed between events. stored() reopens the client's database until the
 * expected number of events with a given name appear, because the client writes on its own worker
 * thread. Properties are matched by value rather than by key through hasValue, so the tests hold
 * whatever property names the trackers choose.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.assaabloy.mobilekeys.api.EventParameters;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The analytics sink: events pass the tracker chain and reach the analytics client with the common properties. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerImplTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read by the network proxy on each call, so a test can flip it between two tracked events.
     */
    private boolean networkAvailable = true;

    private final SettingsStore settings = (SettingsStore) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{SettingsStore.class}, (proxy, method, args) -> {
                // Time since start is three hours and HCE reports active; any other String getter
                // returns its own method name, so a leaked setting such as the access token shows
                // up as that name, and everything else returns null.
                switch (method.getName()) {
                    case "getTimeSinceStart":
                        return TimeUnit.HOURS.toMillis(3);
                    case "isHceActivated":
                        return true;
                    default:
                        return method.getReturnType() == String.class ? method.getName() : null;
                }
            });

    private final TransactionObserver network = (TransactionObserver) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{TransactionObserver.class},
            (proxy, method, args) -> method.getName().equals("isNetworkAvailable") ? networkAvailable : null);

    /** The properties of the events named {@code name} that the analytics client stored for sending, once {@code count} are there. */
    private List<JSONObject> stored(String name, int count) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        File file = context.getDatabasePath("mixpanel");
        // Polls every 20 ms for up to five seconds. Each pass clears the list and rereads all rows
        // in insertion order, so index 0 is the earliest event. A missing file or table means
        // nothing was written yet and the pass repeats. The final check needs exactly count
        // matches: more than count also fails, and with count 0 the loop ends after its first
        // pass.
        long end = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(20);
            events.clear();
            if (!file.exists()) {
                continue;
            }
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = db.rawQuery("SELECT data FROM events ORDER BY _id", null)) {
                while (cursor.moveToNext()) {
                    JSONObject event = new JSONObject(cursor.getString(0));
                    if (event.getString("event").equals(name)) {
                        events.add(event.getJSONObject("properties"));
                    }
                }
            } catch (SQLiteException tableNotYetMade) {
                // the worker thread has not written yet
            }
        } while (events.size() < count && System.currentTimeMillis() < end);
        assertEquals(count, events.size());
        return events;
    }

    private static boolean hasValue(JSONObject properties, Object value) throws Exception {
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            // Comparing string forms lets values of different boxed types match, so the expected
            // 3L matches a stored 3 of any integer type.
            if (String.valueOf(properties.get(keys.next())).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    private EventManagerImpl tracker(Number customValue) {
        return new EventManagerImpl(context, settings, network, "app-1", new EventParameters(customValue),
                Arrays.<EventTracker>asList(new TimeSyncValidator(), new ContextEventListener(context, "app-1"),
                        new EventParameterListener()));
    }

    @Test
    public void eventIsSentWithItsPropertiesTimeoutAndNetworkState() throws Exception {
        EventManagerImpl tracker = tracker((short) 7);

        // The same event twice, first with the network available, then after switching it off.
        tracker.trackEvent(new HttpStatusException(503, InternalErrorCode.SERVER_COMMUNICATION_FAILED));
        networkAvailable = false;
        tracker.trackEvent(new HttpStatusException(503, InternalErrorCode.SERVER_COMMUNICATION_FAILED));

        List<JSONObject> events = stored("HTTP_STATUS_AND_CODE", 2);
        JSONObject online = events.get(0);
        JSONObject offline = events.get(1);
        // Expected in the online event: status 503, the error code name, the three-hour time since
        // start as 3, the app id and the custom value 7.
        for (Object value : new Object[]{503, "SERVER_COMMUNICATION_FAILED", 3L, "app-1", (short) 7}) {
            assertTrue(String.valueOf(value), hasValue(online, value));
        }
        // one property tells the network state: available for the first event, not for the second
        List<String> network = new ArrayList<>();
        for (Iterator<String> keys = online.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // opt returns null for a key the offline event lacks, so such a key never counts.
            if (Boolean.TRUE.equals(online.get(key)) && Boolean.FALSE.equals(offline.opt(key))) {
                network.add(key);
            }
        }
        assertEquals(1, network.size());
    }

    @Test
    public void timeoutIsReportedOnceUntilItChanges() throws Exception {
        EventManagerImpl tracker = tracker(null);

        // The repeated 30 produces no second INTERVAL event; the change to 45 does, giving two
        // events in that order.
        tracker.setSuperProperty("reader", 30);
        tracker.setSuperProperty("reader", 30);
        tracker.setSuperProperty("reader", 45);

        List<JSONObject> events = stored("INTERVAL", 2);
        assertTrue(hasValue(events.get(0), 30));
        assertTrue(hasValue(events.get(1), 45));
    }

    @Test
    public void accessTokenIsNeitherSentNorAPreferenceKey() throws Exception {
        // The settings proxy returns the text getAccessToken as the access token, so finding that
        // text anywhere means the token was sent or stored.
        tracker(null).setSuperProperty("reader", 30);

        assertFalse(stored("INTERVAL", 1).get(0).toString().contains("getAccessToken"));
        // The map's text form holds both keys and values of the default preferences, so neither
        // may contain it.
        assertFalse(DeviceInfoStore.getDefaultPrefs(context).getAll().toString().contains("getAccessToken"));
    }

    @Test
    public void timingWithoutPendingSampleIsDropped() throws Exception {
        EventManagerImpl tracker = tracker(null);

        // A PairDelta timing with no earlier timeEvent is tracked first and should be dropped.
        tracker.trackEvent(new PairDelta(12, 34));
        tracker.trackEvent(new HttpStatusException(503, InternalErrorCode.SERVER_COMMUNICATION_FAILED));

        // Waiting for the later HTTP event first means the worker has handled both events, so the
        // zero count that follows is not just an early read.
        stored("HTTP_STATUS_AND_CODE", 1);
        stored(AnalyticsEvent.EventKind.PAIR_DELTA.name(), 0);
    }
}

/*
 * Tests MobileKeysImpl over a real software secure element session, with recording doubles for
 * settings, analytics, the network observer and the transaction callback. Each test builds its
 * instance through newMobileKeys. controlledMobileKeys instead swaps in a lister and an endpoint
 * reader whose results the test sets through fields. The shared calls list logs settings methods
 * and the analytics update in call order, so a test can check what ran and in which order. told
 * and toldLatch capture the callback's outcome.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The MobileKeys object as MobileKeysApi builds it, on the software secure element: endpoint info, keys, the
 * listeners' change flags and the asynchronous operations through the task queue.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileKeysImplTest {

    /**
     * Names of the settings methods called, plus updateSuperProperties from analytics, kept in
     * call order; tests compare positions in this list.
     */
    private final List<String> calls = new ArrayList<>();
    private long expiry;
    private String region;
    /**
     * Dynamic proxy for the SettingsStore interface. Each call is logged; a long-returning method
     * yields expiry, a boolean one false, getRegion yields region, and anything else null.
     * Changing expiry or region is how a test changes what the code under test reads from
     * settings.
     */
    private final SettingsStore settings = (SettingsStore) Proxy.newProxyInstance(
            SettingsStore.class.getClassLoader(), new Class<?>[] {SettingsStore.class},
            (proxy, method, args) -> {
                calls.add(method.getName());
                return method.getReturnType() == long.class ? expiry
                        : method.getReturnType() == boolean.class ? false
                        : method.getName().equals("getRegion") ? region : null;
            });
    /**
     * Only updateSuperProperties leaves a trace, so its position in calls marks when the analytics
     * update happened.
     */
    private final AnalyticsListener analytics = new AnalyticsListener() {
        @Override public void setUserSuperProperty(String name) { }
        @Override public void updateSuperProperties() { calls.add("updateSuperProperties"); }
        @Override public void timeEvent(AnalyticsEvent.Timed event) { }
        @Override public void setSuperProperty(String deviceName, int timeout) { }
        @Override public void trackEvent(AnalyticsEvent event) { }
    };
    private final List<String> told = new ArrayList<>();
    private final CountDownLatch toldLatch = new CountDownLatch(1);
    /**
     * Records the outcome as "completed" or "failed " plus the error code, then releases
     * toldLatch. The latch counts one, so tests wait for the first outcome and then compare the
     * whole told list.
     */
    private final MobileKeysCallback callback = new MobileKeysCallback() {
        @Override public void handleMobileKeysTransactionCompleted() {
            told.add("completed");
            toldLatch.countDown();
        }

        @Override public void handleMobileKeysTransactionFailed(MobileKeysException e) {
            told.add("failed " + e.getErrorCode());
            toldLatch.countDown();
        }
    };
    /**
     * Change flags passed to the listener that controlledMobileKeys registers, in arrival order.
     */
    private final List<Integer> flags = new ArrayList<>();
    /**
     * Reports the network as unavailable and ignores requests to wait for it.
     */
    private final TransactionObserver network = new TransactionObserver() {
        @Override public boolean isNetworkAvailable() { return false; }
        @Override public void runWhenNetworkAvailable(CompletionAction action) { }
        @Override public void stopWaitingForNetwork() { }
    };

    private SeosSecureElementSession session;
    private RuntimeException guardFailure;
    private EndpointInfoReader reader;

    // What the lister and reader of the controlled instance return next
    private List<MobileKey> keysOnCard = Collections.emptyList();
    private EndpointInfo infoOnCard;
    private SessionException listFailure;

    @Before
    public void setUp() {
        // The guard throws guardFailure once a test sets it;
        // failedUninstallIsAFailureAndDoesNotActivateHce shows that this makes the uninstall fail.
        session = new SeosSecureElementSession(new SeosSecureElementConnection(
                new SeosSession(new SecureElementTransport(), new SessionKeys2()), new StateHolder()), () -> {
                    if (guardFailure != null) {
                        throw guardFailure;
                    }
                });
        // Endpoint reader on the same session and settings proxy, with no configured environment.
        reader = new EndpointInfoReader(session, settings, null);
    }

    // The ApiEnvironment stays null: EndpointHttpClient's class initialization stops at a hidden charset name.
    private MobileKeysImpl newMobileKeys(MobileKeyLister lister, EndpointInfoReader infoReader) {
        // Both executor arguments are Runnable::run, which runs each task on the thread that hands
        // it over. The reader session factory shares the recording analytics.
        return new MobileKeysImpl(session, new CommandQueue(Runnable::run),
                new ApiConfiguration.Builder().setApplicationId("app").build(),
                new LinkedList<>(), analytics, settings, network,
                new ReaderSessionFactory(RuntimeEnvironment.getApplication(), analytics), lister, infoReader,
                Runnable::run, null, () -> { });
    }

    private MobileKeysImpl controlledMobileKeys() {
        // These overrides ignore the card and return keysOnCard or infoOnCard, or throw
        // listFailure. A test thereby decides what each onSecureElementChange sees.
        MobileKeysImpl keys = newMobileKeys(new MobileKeyLister(session) {
            @Override
            public List<MobileKey> listActiveKeys() throws SessionException {
                if (listFailure != null) {
                    throw listFailure;
                }
                return keysOnCard;
            }
        }, new EndpointInfoReader(session, settings, null) {
            @Override
            public EndpointInfo fetchEndpointInfo() {
                return infoOnCard;
            }
        });
        keys.addListener(flags::add);
        return keys;
    }

    @Test
    public void newSecureElementHasAnEndpointThatIsNotSetUp() throws Exception {
        MobileKeysImpl keys = newMobileKeys(new MobileKeyLister(session), reader);

        EndpointInfo info = keys.getEndpointInfo();
        // A fresh software secure element already has a Seos id but is not personalized, so setup
        // counts as incomplete.
        assertNotNull(info.getSeosId());
        assertFalse(info.isPersonalized());
        assertFalse(keys.isEndpointSetupComplete());
        // The second call returns the very same object, so the info is kept after the first read.
        assertSame(info, keys.getEndpointInfo());
    }

    @Test
    public void listingKeysOfANewSecureElementIsRefusedByItsAdministrativeSession() {
        MobileKeysImpl keys = newMobileKeys(new MobileKeyLister(session), reader);
        try {
            keys.listMobileKeys();
            fail("a secure element that is not set up has no administrative session");
        } catch (MobileKeysException e) {
            // The refusal surfaces as SECURE_ELEMENT_ERROR, with the session's SessionException as
            // its cause.
            assertEquals(InternalErrorCode.SECURE_ELEMENT_ERROR, e.getErrorCode());
            assertTrue(e.getCause() instanceof SessionException);
        }
    }

    @Test
    public void listenersAreToldWhatChangedAndOnlyWhenSomethingChanged() throws Exception {
        // Only the long values from settings change between the two reads (0, then 5), and that
        // alone makes the two infos unequal.
        EndpointInfo first = reader.fetchEndpointInfo();
        expiry = 5;
        EndpointInfo second = reader.fetchEndpointInfo();
        assertNotEquals(first, second);
        MobileKey key = new MobileKey(new Oid(new byte[] {0x2B, 0x06}), new Metadata("ext", null, true));
        MobileKeysImpl keys = controlledMobileKeys();

        // Traced: the first change gives flag 3 and the identical repeat gives none. The added key
        // then gives 2 and the new info gives 1, which is the order asserted below.
        infoOnCard = first;
        keys.onSecureElementChange();
        keys.onSecureElementChange();
        keysOnCard = Collections.singletonList(key);
        keys.onSecureElementChange();
        infoOnCard = second;
        keys.onSecureElementChange();
        assertEquals(List.of(3, 2, 1), flags);
        assertEquals(Collections.singletonList(key), keys.listMobileKeys());

        // A listing failure during a change adds no flag. listMobileKeys then returns what the
        // lister gives now, the empty list, not the key seen before.
        listFailure = new SessionException("gone");
        keys.onSecureElementChange();
        listFailure = null;
        keysOnCard = Collections.emptyList();
        assertEquals(Collections.emptyList(), keys.listMobileKeys());
        assertEquals(List.of(3, 2, 1), flags);
    }

    @Test
    public void removedListenerIsNotTold() {
        MobileKeysImpl keys = newMobileKeys(new MobileKeyLister(session), reader);
        List<Integer> changes = new ArrayList<>();
        com.assaabloy.mobilekeys.api.MobileKeysListener listener = changes::add;
        keys.addListener(listener);
        // The listener is removed before the change, so it must receive nothing.
        keys.removeListener(listener);
        keys.onSecureElementChange();
        assertTrue(changes.isEmpty());
    }

    @Test
    public void unregisterActivatesHceIfSupportedAndTellsTheCallback() throws Exception {
        // The latch waits up to five seconds for the callback.
        newMobileKeys(new MobileKeyLister(session), reader).unregisterEndpoint(callback);
        assertTrue(toldLatch.await(5, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("completed"), told);
        // activateHceIfSupported must be logged on settings before the analytics update.
        assertTrue(calls.indexOf("activateHceIfSupported") < calls.indexOf("updateSuperProperties"));
    }

    @Test
    public void failedUninstallIsAFailureAndDoesNotActivateHce() throws Exception {
        // A guard failure makes the uninstall fail. The callback then gets SECURE_ELEMENT_ERROR,
        // and settings never see activateHceIfSupported.
        guardFailure = new IllegalStateException("instrumented");
        newMobileKeys(new MobileKeyLister(session), reader).unregisterEndpoint(callback);
        assertTrue(toldLatch.await(5, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("failed SECURE_ELEMENT_ERROR"), told);
        assertFalse(calls.contains("activateHceIfSupported"));
    }

    // The stored settings have no region, so the endpoint status check fails the update.
    @Test
    public void failedEndpointUpdateIsToldOnce() throws Exception {
        newMobileKeys(new MobileKeyLister(session), reader).endpointUpdate(callback);
        assertTrue(toldLatch.await(5, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("failed ENDPOINT_ERROR"), told);
    }

    // The endpoint's state differs from the one of its last synchronization, so the update stores it.
    @Test
    public void endpointUpdateStoresAChangedEndpointState() throws Exception {
        // With a region set, the status check that fails in failedEndpointUpdateIsToldOnce passes.
        // An expiry of 5 changes the state read through settings.
        region = "eu";
        expiry = 5;
        newMobileKeys(new MobileKeyLister(session), reader).endpointUpdate(callback);
        assertTrue(toldLatch.await(5, TimeUnit.SECONDS));
        assertTrue(calls.contains("setEndpointState"));
    }

    // Clearing the preferences tells the listener a null key (Android 11 on).
    @Test
    public void clearingThePreferencesDoesNotCrashTheListener() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
        // The MobileKeysImpl itself is the preference listener; commit must return true after
        // clearing with it registered.
        prefs.registerOnSharedPreferenceChangeListener(newMobileKeys(new MobileKeyLister(session), reader));
        assertTrue(prefs.edit().clear().commit());
    }

    @Test
    public void readerSessionIsOpenedOnTheSecureElement() throws Exception {
        // Opening leaves the session open, and close leaves it closed.
        ReaderSession readerSession = newMobileKeys(new MobileKeyLister(session), reader).openReaderSession();
        assertTrue(readerSession.isSessionOpen());
        readerSession.close();
        assertFalse(readerSession.isSessionOpen());
    }
}

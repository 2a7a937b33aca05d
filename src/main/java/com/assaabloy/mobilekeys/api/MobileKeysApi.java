/*
 * A process-wide singleton that stores the configuration passed to initialize and lazily builds
 * two service objects from it: a reader connection controller and a mobile keys instance.
 * initialize must run once before any getter; each getter and most factory methods check the
 * initialized flag and throw IllegalStateException otherwise, and a second initialize also throws.
 * Building the mobile keys instance wires an event manager, a secure element connection and
 * session, a command queue and several readers into one object. It then starts a migration task
 * and clears a stored access token. The getters are synchronized, so concurrent first calls build
 * only one instance of each.
 */
package com.assaabloy.mobilekeys.api;

import android.annotation.SuppressLint;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.internal.MobileKeysFactory;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.Executor;

import app.reflect.BuildDebugCheck;
import app.reflect.NetworkStateChecker;
import app.reflect.ReaderSessionFactory;
import app.reflect.StepAction;
import app.reflect.MainThreadExecutor;
import app.reflect.NetworkReaderImpl;
import app.reflect.SeosTsmCommunicationQueue;
import app.reflect.DeviceInfoStore;
import app.reflect.KeyEntry;
import app.reflect.NetworkInfoProvider;
import app.reflect.DynamicInstrumentationDetector;
import app.reflect.ApiEnvironment;
import app.reflect.DeviceEligibilityChecker;
import app.reflect.CommandQueue;
import app.reflect.MobileKeysImpl;
import app.reflect.ReaderConnectionImpl;
import app.reflect.SyncCallback;
import app.reflect.EventManagerImpl;
import app.reflect.AnalyticsListener;
import app.reflect.EventTracker;
import app.reflect.EventParameterListener;
import app.reflect.TimeSyncValidator;
import app.reflect.ContextEventListener;
import app.reflect.EndpointInfoReader;
import app.reflect.SecureElementStorage;
import app.reflect.SeosSecureElementSession;
import app.reflect.MobileKeyLister;

public final class MobileKeysApi implements MobileKeysFactory {

    /**
     * Holder idiom: the JVM initializes Holder on the first getInstance call, so the singleton is
     * created lazily and exactly once without explicit locking.
     */
    private static class Holder {
        /**
         * The static instance holds a Context, which lint reports as a possible leak; initialize
         * keeps only the application context in the context field.
         */
        @SuppressLint("StaticFieldLeak")
        static final MobileKeysApi instance = new MobileKeysApi();
    }

    /**
     * Shared by the command queue and by the mobile keys instance, so both dispatch work through
     * the same main-thread executor.
     */
    private final Executor uiThreadExecutor = new MainThreadExecutor();

    private Context context;
    private DeviceInfoStore deviceHelper;
    private NetworkStateChecker networkStateChecker;
    private ApiConfiguration apiConfiguration;
    private ReaderConnectionController readerConnectionController;
    private MobileKeys mobileKeys;
    private ScanConfiguration scanConfiguration;
    private boolean initialized;
    private ReaderSessionFactory migrateTaskFactory;
    /**
     * Set by initialize and run at the start of createMobileKeys; the same object is handed to the
     * session and the mobile keys instance.
     */
    private StepAction dynamicGuards;

    private MobileKeysApi() {
    }

    public static MobileKeysApi getInstance() {
        return Holder.instance;
    }

    public static DeviceEligibility checkEligibility(Context context) throws DeviceEligibilityException {
        return DeviceEligibilityChecker.createDefault(context);
    }

    public static DeviceEligibility defaultEligibility(Context context) {
        return DeviceEligibilityChecker.createForDevice(context);
    }

    /**
     * Sets the stored access token to null once endpoint setup reports complete; a
     * MobileKeysException from that check is swallowed, so getMobileKeys still returns its
     * instance.
     */
    private void clearInvitationCode() {
        try {
            if (mobileKeys.isEndpointSetupComplete()) {
                deviceHelper.setAccessToken(null);
            }
        } catch (MobileKeysException e) {
        }
    }

    private StepAction createDynamicInstrumentationDetection(Context context) {
        return new DynamicInstrumentationDetector(context);
    }

    private void assertInitialized() {
        if (!isInitialized()) {
            throw new IllegalStateException("Mobile Keys SDK not initialized");
        }
    }

    private void assertNotInitialized() {
        if (isInitialized()) {
            throw new IllegalStateException("Mobile Keys SDK already initialized");
        }
    }

    /**
     * Throws when the app is not debuggable but the SDK is a debug build; a debuggable app may use
     * either SDK build.
     */
    private void assertNotDebugSdkOnReleaseBuild(Context context) {
        if (!BuildDebugCheck.isAppDebuggable(context) && BuildDebugCheck.isDebugSdk()) {
            throw new DebugSdkDetectedError(
                    "A non-debuggable build can not be used with a debug build of the SDK");
        }
    }

    /**
     * The event manager is created first because the reader session factory and the secure element
     * connection both take it. migrateTaskFactory is assigned here, and getMobileKeys depends on
     * that to start migration. The environment falls back to the no-argument constructor when the
     * configuration returns null. Finally the result is registered with the connection and the
     * preference store.
     */
    private MobileKeys createMobileKeys() {
        dynamicGuards.execute();
        assertInitialized();
        AnalyticsListener eventManager = createEventManager();
        migrateTaskFactory = new ReaderSessionFactory(context, eventManager);
        SecureElementConnection connection = createSecureElement(eventManager);
        SeosSecureElementSession session = new SeosSecureElementSession(connection, dynamicGuards);
        ApiEnvironment environment = apiConfiguration.environment() != null
                ? new ApiEnvironment(apiConfiguration.environment())
                : new ApiEnvironment();
        MobileKeysImpl result = new MobileKeysImpl(session, createAsyncTaskRunner(), apiConfiguration,
                createSeosTsmCommunicationQueue(), eventManager, deviceHelper, networkStateChecker,
                migrateTaskFactory, new MobileKeyLister(session),
                new EndpointInfoReader(session, deviceHelper, apiConfiguration.environment()),
                uiThreadExecutor, environment, dynamicGuards);
        connection.registerListener(result);
        deviceHelper.registerPrefsListener(result);
        return result;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Order matters: the detector is assigned and the debug-SDK check runs before the
     * already-initialized check, so both happen on every call. The store and network checker
     * receive the given context, while the field keeps its application context. The flag is set
     * last, so a throw earlier leaves the API uninitialized.
     */
    public void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        dynamicGuards = createDynamicInstrumentationDetection(context);
        assertNotDebugSdkOnReleaseBuild(context);
        assertNotInitialized();
        this.deviceHelper = new DeviceInfoStore(context);
        this.context = context.getApplicationContext();
        this.scanConfiguration = scanConfiguration;
        this.apiConfiguration = apiConfiguration;
        networkStateChecker = new NetworkStateChecker(context);
        initialized = true;
    }

    /**
     * Get the ReaderConnectionController instance
     *
     * @return The ReaderConnectionController instance
     * @throws IllegalStateException if initialization of Mobile Keys API is not performed
     */
    public synchronized ReaderConnectionController getReaderConnectionController() {
        assertInitialized();
        // Built on the first call only; later calls return the same controller.
        if (readerConnectionController == null) {
            readerConnectionController = createReaderConnectionController();
        }
        return readerConnectionController;
    }

    /**
     * Get the MobileKeys instance
     *
     * @return The MobileKeys instance
     * @throws IllegalStateException if initialization of Mobile Keys API is not performed
     */
    @Override
    public final synchronized MobileKeys getMobileKeys() {
        assertInitialized();
        try {
            if (mobileKeys == null) {
                mobileKeys = createMobileKeys();
                // Runs only when the instance is first created, after createMobileKeys has
                // assigned migrateTaskFactory.
                migrateTaskFactory.buildMigrationTask().start();
                clearInvitationCode();
            }
            return mobileKeys;
        } catch (ApiException e) {
            throw new IllegalStateException("Not initialized", e);
        }
    }

    ReaderConnectionController createReaderConnectionController() {
        assertInitialized();
        return new ReaderConnectionImpl(context,
                this.scanConfiguration,
                apiConfiguration.nfcParameters(),
                new NetworkReaderImpl(apiConfiguration.networkParameters(), NetworkInfoProvider.create(context)));
    }

    AnalyticsListener createEventManager() {
        assertInitialized();
        String appId = apiConfiguration.applicationId();
        // Events go to three trackers in list order: time sync validation, context events for the
        // application id, and event parameters.
        return new EventManagerImpl(context, deviceHelper, networkStateChecker,
                appId, apiConfiguration.eventParameters(), Arrays.<EventTracker>asList(
                new TimeSyncValidator(),
                new ContextEventListener(context, appId),
                new EventParameterListener()
        ));
    }

    Queue<KeyEntry> createSeosTsmCommunicationQueue() {
        assertInitialized();
        return new SeosTsmCommunicationQueue(context);
    }

    SecureElementConnection createSecureElement(AnalyticsListener eventManager) {
        assertInitialized();
        return new SecureElementStorage(context).openConnection(eventManager);
    }

    /**
     * Unlike the other factories it does not check initialization; its only caller here,
     * createMobileKeys, has already done so.
     */
    SyncCallback createAsyncTaskRunner() {
        return new CommandQueue(uiThreadExecutor);
    }
}

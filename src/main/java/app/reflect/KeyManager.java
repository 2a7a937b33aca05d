/*
 * Implements the MobileKeys API on top of the secure element session and the collaborators passed
 * in by a subclass. endpointSetup, endpointUpdate and unregisterEndpoint return at once and do
 * their work as tasks on the SyncCallback queue. Each task returns a result object, and failures
 * become callback notifiers that carry an ApiException. listMobileKeys, getEndpointInfo and
 * openReaderSession run on the caller's thread. They turn the session and API exceptions they
 * catch into MobileKeysException through toMobileKeysException. The getters give endpoint tasks,
 * through MobileKeysContext, the same session, settings and configuration this object uses.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;

/**
 * Does the work of {@link MobileKeys} with the parts that MobileKeysApi builds: the secure element session for
 * keys, endpoint info and reader sessions, and the task queue for the asynchronous endpoint setup, update and
 * unregistration. The listeners are left to the subclass.
 */
public abstract class KeyManager implements MobileKeys, KeyCommandProcessor, MobileKeysContext,
        EndpointSource {

    private final SeosSecureElementSession session;
    private final SyncCallback taskQueue;
    private final ApiConfiguration configuration;
    /**
     * Handed unchanged to the setup and update tasks, so both work on the same queue of pending
     * KeyEntry commands.
     */
    private final Queue<KeyEntry> pendingCommands;
    private final AnalyticsListener errorListener;
    private final SettingsStore settings;
    private final SyncTaskFactory migrations;
    private final MobileKeyLister mobileKeyLister;
    private final EndpointInfoReader endpointInfoReader;
    private final ApiEnvironment apiEnvironment;
    private final KeyCallbackHandler readbackHandler;
    /**
     * Created here rather than injected, so each KeyManager has its own guard, shared by every
     * reader session opened through readerConnection().
     */
    private final ReplayGuard readerConnection = new ReplayGuard();

    protected KeyManager(SeosSecureElementSession session,
                         SyncCallback taskQueue,
                         ApiConfiguration configuration,
                         Queue<KeyEntry> pendingCommands,
                         AnalyticsListener errorListener,
                         SettingsStore settings,
                         TransactionObserver network,
                         SyncTaskFactory migrations,
                         MobileKeyLister mobileKeyLister,
                         EndpointInfoReader endpointInfoReader,
                         ApiEnvironment apiEnvironment,
                         StepAction guard) {
        this.session = session;
        this.taskQueue = taskQueue;
        this.configuration = configuration;
        this.pendingCommands = pendingCommands;
        this.errorListener = errorListener;
        this.settings = settings;
        this.migrations = migrations;
        this.mobileKeyLister = mobileKeyLister;
        this.endpointInfoReader = endpointInfoReader;
        this.apiEnvironment = apiEnvironment;
        // The network observer is used only by this handler; this object keeps no reference to it.
        this.readbackHandler = new KeyCallbackHandler(taskQueue, network, session);
    }

    /**
     * An ApiException keeps its own error code and status, but the new exception gets the
     * ApiException's cause, not the ApiException itself. Any other runtime exception becomes
     * SECURE_ELEMENT_ERROR, with the exception as cause and its message as status.
     */
    private static MobileKeysException toMobileKeysException(RuntimeException e) {
        if (e instanceof ApiException) {
            ApiException error = (ApiException) e;
            return new MobileKeysException(error.getErrorCode(), error.getCause(), error.getErrorStatus());
        }
        return new MobileKeysException(InternalErrorCode.SECURE_ELEMENT_ERROR, e, e.getMessage());
    }

    @Override
    public void endpointSetup(MobileKeysCallback callback, String invitationCode, ApplicationProperty... properties) {
        // All the work, including reporting to the callback, happens in the task on the queue.
        // This method only builds and submits it.
        taskQueue.submit(new EndpointSessionTask(pendingCommands, configuration.environment(), apiEnvironment,
                invitationCode, callback, this, errorListener, settings, properties));
    }

    @Override
    public void endpointUpdate(MobileKeysCallback callback, ApplicationProperty... properties) {
        // Both the update task and the readback wrapper are built on the caller's thread, before
        // submission. Only their resolve calls run on the queue.
        KeySyncTask update = migrations.buildUpdateTask(callback, apiEnvironment, this, settings, pendingCommands,
                Arrays.asList(properties));
        CallbackWrapper readback = new CallbackWrapper(session, callback);
        taskQueue.submit(() -> {
            try {
                // Any Exception from the update ends the task with an ENDPOINT_ERROR notifier
                // wrapping it. Only a clean update goes on to the readback, whose result becomes
                // the task's result.
                update.resolve();
            } catch (Exception e) {
                return new CallbackNotifier(callback, new ApiException(InternalErrorCode.ENDPOINT_ERROR, e));
            }
            return readback.resolve();
        });
    }

    @Override
    public void unregisterEndpoint(MobileKeysCallback callback) {
        CallbackTaskFactory reset = new CallbackTaskFactory(callback, errorListener, settings);
        taskQueue.submit(() -> {
            try {
                // Any uninstall result other than OK gives SECURE_ELEMENT_ERROR with no cause. A
                // RuntimeException gives the same code with the exception as cause. Only an OK
                // uninstall reaches reset.resolve(), so settings are touched only after the secure
                // element side is gone.
                if (session.uninstall(new AsynchronousUninstallParameters())
                        != SecureElementConnection.UninstallResult.OK) {
                    return new CallbackNotifier(callback, new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR));
                }
            } catch (RuntimeException e) {
                return new CallbackNotifier(callback, new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e));
            }
            return reset.resolve();
        });
    }

    @Override
    public boolean isEndpointSetupComplete() throws MobileKeysException {
        // A null EndpointInfo counts as not set up. Exceptions from getEndpointInfo pass through
        // unchanged.
        EndpointInfo endpointInfo = getEndpointInfo();
        return endpointInfo != null && endpointInfo.isPersonalized();
    }

    @Override
    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        try {
            return mobileKeyLister.listActiveKeys();
        } catch (SessionException e) {
            throw new MobileKeysException(InternalErrorCode.SECURE_ELEMENT_ERROR, e, null);
        } catch (ApiException | SecureElementException | SecureElementConnectionException e) {
            throw toMobileKeysException(e);
        }
    }

    @Override
    public EndpointInfo getEndpointInfo() throws MobileKeysException {
        try {
            return endpointInfoReader.fetchEndpointInfo();
        } catch (SessionException e) {
            throw new MobileKeysException(InternalErrorCode.SECURE_ELEMENT_ERROR, e, null);
        } catch (ApiException | SecureElementException | SecureElementConnectionException e) {
            throw toMobileKeysException(e);
        }
    }

    @Override
    public ReaderSession openReaderSession() throws MobileKeysException {
        try {
            // Uses the applet AID from SeosConstants. SessionException is not caught here, unlike
            // in the two methods above.
            return session.openReaderSession(SeosConstants.getSeosAppletAid(), false);
        } catch (ApiException | SecureElementException | SecureElementConnectionException e) {
            throw toMobileKeysException(e);
        }
    }

    @Override
    public void scheduleReadback() {
        // Runs on the caller's thread and defers entirely to the handler built in the constructor.
        readbackHandler.retryIfDue();
    }

    @Override
    public AnalyticsListener getErrorListener() {
        return errorListener;
    }

    @Override
    public SettingsStore getSettings() {
        return settings;
    }

    @Override
    public SeosSecureElementSession getSecureElement() {
        return session;
    }

    @Override
    public ApiConfiguration getApiConfiguration() {
        return configuration;
    }

    /** The process-wide bus that reader sessions post their events to. */
    public ConnectionController getEvents() {
        // Looked up on every call rather than held in a field, so all callers get whatever
        // getInstance() returns at that moment.
        return ConnectionController.getInstance();
    }

    /** The guard that lets one reader session run at a time. */
    public ReplayGuard readerConnection() {
        return readerConnection;
    }
}

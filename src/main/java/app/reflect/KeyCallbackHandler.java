/*
 * Starts key synchronisation through a scheduler, defers it while the network is down, and
 * throttles automatic retries. retry() ignores the interval, while retryIfDue() acts only once the
 * interval since lastAttemptTime has passed. When offline, the handler hands itself to the network
 * observer, and its execute() schedules the sync and then stops the wait.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles key-sync triggering; {@link #retryIfDue()} skips attempts made within
 * the retry interval of the previous one.
 */
public class KeyCallbackHandler implements CompletionAction, MobileKeysCallback {

    private static final Logger LOG = LoggerFactory.getLogger(KeyCallbackHandler.class);
    private static final long RETRY_INTERVAL_MS = 5_000L;

    private final SyncCallback scheduler;
    private final TransactionObserver network;
    private final SeosSecureElementSession keyStore;
    private long lastAttemptTime = 0;

    public KeyCallbackHandler(SyncCallback scheduler, TransactionObserver network,
                                      SeosSecureElementSession keyStore) {
        this.scheduler = scheduler;
        this.network = network;
        this.keyStore = keyStore;
    }

    private void syncWhenOnline() {
        if (network.isNetworkAvailable()) {
            scheduleKeySync();
        } else {
            network.runWhenNetworkAvailable(this);
        }
    }

    private void scheduleKeySync() {
        try {
            // The attempt time is recorded before scheduling, so a retryIfDue call made right
            // after is skipped.
            lastAttemptTime = now();
            CallbackWrapper syncTask = new CallbackWrapper(keyStore, this);
            scheduler.schedule(syncTask);
        } catch (Exception e) {
            // A zero value lets the next retryIfDue proceed at once, since now() minus 0 far
            // exceeds the interval.
            lastAttemptTime = 0;
        }
    }
    
    public long now() { return System.currentTimeMillis(); }

    private boolean isWithinRetryInterval() {
        // Example: with the last attempt at 10,000 ms, a call at 13,000 gives 3,000, which is
        // under 5,000, so it is skipped; a call at 15,000 gives exactly 5,000 and proceeds.
        return (now() - lastAttemptTime) < RETRY_INTERVAL_MS;
    }

    public void retry() {
        syncWhenOnline();
    }

    public void retryIfDue() {
        if (!isWithinRetryInterval()) {
            syncWhenOnline();
        }
    }

    @Override
    public void execute() {
        scheduleKeySync();
        network.stopWaitingForNetwork();
    }

    @Override
    public void handleMobileKeysTransactionCompleted() {
    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
    }

}

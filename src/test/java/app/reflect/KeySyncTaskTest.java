/*
 * Runs KeySyncTask over small KeyRecord steps that log their class name and return a fixed status,
 * with an analytics listener and a callback that record what they receive. start is used where the
 * callback outcome is checked, and resolve where the result or a thrown MigrationException is
 * checked.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.MigrationException;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The migration run by KeySyncTask: steps in order, the done steps reported, a failing step stops the run.
 */
public class KeySyncTaskTest {

    /**
     * Step names in call order; the Throwing step adds nothing.
     */
    private final List<String> ran = new ArrayList<>();
    private final List<AnalyticsEvent> events = new ArrayList<>();
    private final List<String> told = new ArrayList<>();

    private final AnalyticsListener analytics = new AnalyticsListener() {
        @Override public void setUserSuperProperty(String name) { }
        @Override public void updateSuperProperties() { }
        @Override public void timeEvent(AnalyticsEvent.Timed event) { }
        @Override public void setSuperProperty(String deviceName, int timeout) { }
        @Override public void trackEvent(AnalyticsEvent event) { events.add(event); }
    };

    private final MobileKeysCallback callback = new MobileKeysCallback() {
        @Override public void handleMobileKeysTransactionCompleted() { told.add("completed"); }
        @Override public void handleMobileKeysTransactionFailed(MobileKeysException e) { told.add("failed"); }
    };

    /**
     * SYNCED counts as migrated and is listed under done, PENDING means nothing to move, FAILED
     * stops the run.
     */
    private class Migrated implements KeyRecord {
        @Override public Status syncStatus() { ran.add(getClass().getSimpleName()); return Status.SYNCED; }
    }

    private class NothingToDo implements KeyRecord {
        @Override public Status syncStatus() { ran.add(getClass().getSimpleName()); return Status.PENDING; }
    }

    private class Broken implements KeyRecord {
        @Override public Status syncStatus() { ran.add(getClass().getSimpleName()); return Status.FAILED; }
    }

    private class Throwing implements KeyRecord {
        /**
         * Throws instead of returning a status, so the test can check that the exception reaches
         * the caller as the cause.
         */
        @Override public Status syncStatus() { throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED); }
    }

    @Test
    public void startRunsEveryStepReportsTheMigratedOnesAndTellsTheCallback() {
        new KeySyncTask(Arrays.asList(new NothingToDo(), new Migrated()), analytics, callback).start();

        // Both steps run in list order, including the one that had nothing to do.
        assertEquals(Arrays.asList("NothingToDo", "Migrated"), ran);
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof SyncDoneEvent);
        // Only the SYNCED step is listed; the PENDING step is left out.
        assertEquals(Collections.singletonList("Migrated"), events.get(0).getProperties().get("done"));
        assertEquals(Collections.singletonList("completed"), told);
    }

    @Test
    public void nothingMigratedReportsNothingAndSucceedsWithoutCallback() {
        // resolve accepts a null callback, and with no migrated step no event is tracked.
        SyncResult result = new KeySyncTask(Collections.singletonList(new NothingToDo()), analytics, null).resolve();
        assertTrue(result.isSuccessful());
        assertTrue(events.isEmpty());
    }

    @Test
    public void failedStepStopsTheRunAndIsReported() {
        try {
            new KeySyncTask(Arrays.asList(new Migrated(), new Broken(), new NothingToDo()), analytics, callback).resolve();
            fail("a failed step must stop the migration");
        } catch (MigrationException e) {
            // A FAILED status carries no exception, so the MigrationException has no cause.
            assertEquals(null, e.getCause());
        }
        // The step after the failing one never runs.
        assertEquals(Arrays.asList("Migrated", "Broken"), ran);
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof SyncFailedEvent);
        assertEquals("Broken", events.get(0).getProperties().get("failed"));
        // The event names the failed step and lists the steps done before it.
        assertEquals(Collections.singletonList("Migrated"), events.get(0).getProperties().get("done"));
        // The run went through resolve, not start, and the callback heard nothing.
        assertTrue(told.isEmpty());
    }

    @Test
    public void stepErrorIsCarriedByTheMigrationException() {
        try {
            // Null analytics and callback are accepted here; the cause is the step's ApiException
            // with its code.
            new KeySyncTask(Collections.singletonList(new Throwing()), null, null).resolve();
            fail("a throwing step must stop the migration");
        } catch (MigrationException e) {
            assertEquals(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, ((ApiException) e.getCause()).getErrorCode());
        }
    }
}

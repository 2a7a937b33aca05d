package com.assaabloy.mobilekeys.api.ble;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The scanning service restarts itself through the AlarmManager unless scanning was stopped. */
@RunWith(RobolectricTestRunner.class)
public class BleScanServiceTest {

    @Test
    public void serviceIsRestartedAfterDestructionUntilScanningIsStopped() {
        Application context = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Robolectric.buildService(BleScanService.class).create().destroy();
        // Destroying the service while scanning is on must schedule a restart alarm.
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());   // taken off the queue
        // Nothing else was queued, so only one restart alarm was scheduled.
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        BleScanService.stopScanning(context);
        Robolectric.buildService(BleScanService.class).create().destroy();
        // After stopScanning, destroying the service schedules no restart.
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }
}

/*
 * Runs background or foreground BLE scanning as a ScanService and schedules it to come back when
 * it is destroyed or its task is removed. The static start methods clear a shared static flag,
 * then start the service through the nested helper, which enables the component and sends it an
 * explicit intent. stopScanning sets the flag before disabling the scan service. onDestroy and
 * onTaskRemoved read that flag, so stopScanning must run before the service goes down if no
 * restart is wanted.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.reflect.AlarmWakeupScheduler;
import app.reflect.ScanService;
import app.reflect.LazyKeyHandler;

/**
 * Background service for BLE scanning that reschedules itself when destroyed,
 * unless scanning was stopped.
 */
public final class BleScanService extends ScanService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BleScanService.class);

    /**
     * Static, so one value is shared by every instance in the process; a new process starts with
     * false, so a service created there will reschedule itself again.
     */
    private static boolean isStopScanningTriggered = false;
    /**
     * Each service instance has its own scheduler, used only by the two teardown callbacks below.
     */
    private final AlarmWakeupScheduler<BleScanService> persistentServiceHelper =
            new AlarmWakeupScheduler<>();

    /**
     * Disable BLE scanning and keep {@link BleScanService} from rescheduling itself.
     *
     * @param context application context
     */
    public static void stopScanning(Context context) {
        // Set before disabling, so any destroy or task-removal callback that follows sees it and
        // skips rescheduling.
        isStopScanningTriggered = true;
        ScanService.disable(context);
    }

    /**
     * Enable background BLE scanning.
     *
     * @param context application context
     */
    public static void startScanning(Context context) {
        // Cleared first so that later teardowns reschedule again after a previous stopScanning.
        isStopScanningTriggered = false;
        ServiceStartUtil.startBackground(context);
    }

    /**
     * Enable BLE scanning in a foreground service.
     *
     * @param context application context
     * @param foregroundNotification notification shown for the foreground service
     */
    public static void startForegroundScanning(Context context, Notification foregroundNotification) {
        isStopScanningTriggered = false;
        ServiceStartUtil.startForeground(context, foregroundNotification);
    }

    @Override
    public void onDestroy() {
        if (!isStopScanningTriggered) {
            // The base class's current notification is handed to the scheduler for the restart;
            // super.onDestroy runs in both branches.
            persistentServiceHelper.schedule(this, getNotification());
        }

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (!isStopScanningTriggered) {
            // Same rule as onDestroy, but uses the scheduler's task-removed path, which runs when
            // the user swipes the app's task away.
            persistentServiceHelper.scheduleOnTaskRemoved(this, getNotification());
        }

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private static class ServiceStartUtil {
        /**
         * The component is enabled before the intent is sent, because Android does not start a
         * disabled service component.
         */
        static void startBackground(final Context context) {
            AndroidComponentUtil.toggleComponent(context, BleScanService.class, true);
            final Intent i = new Intent(context, BleScanService.class);
            i.putExtra("ExplicitIntent", true);
            LazyKeyHandler.INSTANCE.getHandler().sendBroadcast("", i);
            context.startService(i);
        }

        static void startForeground(final Context context, final Notification foregroundNotification) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && foregroundNotification != null) {
                Notification.Builder builder = Notification.Builder.recoverBuilder(context, foregroundNotification);
                builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            }
            AndroidComponentUtil.toggleComponent(context, BleScanService.class, true);
            final Intent i = new Intent(context, BleScanService.class);
            // The notification travels to the service under the base class's extra key; a null
            // notification is put as a null extra.
            i.putExtra(ScanService.notificationExtra, foregroundNotification);
            i.putExtra("ExplicitIntent", true);
            LazyKeyHandler.INSTANCE.getHandler().sendBroadcast("", i);
            // From API 26 an app in the background must use startForegroundService, and the
            // started service then has only a short time to call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        }

    }
}

/*
 * Restarts a service about one second after the system ends it, through a wakeup alarm on elapsed
 * time. Both public entry points build the same alarm. The intent targets the service's own class.
 * When a notification is given and the device runs API 26 or later, the notification rides along
 * as an extra and the alarm starts a foreground service; otherwise it starts a plain one.
 */
package app.reflect;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * Starts a service again through the AlarmManager after the system destroyed it or its task was removed; as a
 * foreground service again when it had a notification.
 */
public class AlarmWakeupScheduler<S extends Service> {
    private static final long RESTART_DELAY_MS = 1000L;

    public void schedule(S service, Notification notification) {
        scheduleRestart(service, notification);
    }

    public void scheduleOnTaskRemoved(S service, Notification notification) {
        scheduleRestart(service, notification);
    }

    private void scheduleRestart(S service, Notification notification) {
        Context context = service.getApplicationContext();
        Intent intent = new Intent(context, service.getClass());
        // Request code 0 with FLAG_UPDATE_CURRENT makes a repeat call reuse the pending intent for
        // the same service and replace its extras, so the new alarm takes the place of the pending
        // one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent;
        if (notification != null && Build.VERSION.SDK_INT >= 26) {
            intent.putExtra(ScanService.notificationExtra, notification);
            pendingIntent = PendingIntent.getForegroundService(context, 0, intent, flags);
        } else {
            pendingIntent = PendingIntent.getService(context, 0, intent, flags);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RESTART_DELAY_MS,
                pendingIntent);
    }
}

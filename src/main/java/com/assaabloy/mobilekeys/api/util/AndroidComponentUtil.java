/*
 * Static helpers over PackageManager and ActivityManager: switching a manifest component on or off
 * at runtime, reading that setting back, and looking for a service among the running ones.
 */
package com.assaabloy.mobilekeys.api.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Turns the SDK's manifest components on and off and tells whether its services run.
 */
public final class AndroidComponentUtil {

    private AndroidComponentUtil() {
    }

    public static void toggleComponent(Context context, Class<?> component, boolean enabled) {
        // Writes an explicit enabled or disabled state; DONT_KILL_APP keeps the app's process
        // alive while the change is applied.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static boolean isComponentEnabled(Context context, Class<?> component) {
        // Compares against DISABLED only, so the DEFAULT state, which follows the manifest, counts
        // as enabled, as does every other state that is not DISABLED.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, component))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> service) {
        // Returns false when the system service is unavailable, instead of failing.
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        if (manager == null) {
            return false;
        }
        // Matches by fully qualified class name against each service the system reports;
        // getRunningServices is deprecated and on newer Android versions reports only the caller's
        // own services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}

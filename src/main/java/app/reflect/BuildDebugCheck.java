/*
 * Reports whether the app was built debuggable, by testing FLAG_DEBUGGABLE in its ApplicationInfo
 * flags; isDebugSdk always answers false.
 */
package app.reflect;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class BuildDebugCheck {

    private BuildDebugCheck() {
        // Utility class
    }

    public static boolean isAppDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebugSdk() {
        return false;
    }
}

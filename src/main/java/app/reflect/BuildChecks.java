package app.reflect;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class BuildChecks {

    private BuildChecks() {
        // Utility class
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebugOverride() {
        return false;
    }
}

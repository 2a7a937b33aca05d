package app.reflect;

import android.content.Context;
import android.os.Debug;

/**
 * The guard run before the SDK's secure-element operations: a debugger attached to an application that is not
 * debuggable means the process is being instrumented, and the process is ended.
 */
public class DynamicInstrumentationDetector implements StepAction {

    private final Context context;

    public DynamicInstrumentationDetector(Context context) {
        this.context = context;
    }

    @Override
    public void execute() {
        // A debuggable application is never ended, so only a non-debuggable one with a debugger
        // attached is. For debuggable apps, the debugger query is skipped.
        if (!BuildDebugCheck.isAppDebuggable(context) && Debug.isDebuggerConnected()) {
            ProcessTerminator2.terminateProcess();
        }
    }
}

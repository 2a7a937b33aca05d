/*
 * Resolves as a queue task by first activating HCE through the settings store when supported, then
 * updating the analytics listener's super properties, and finally returning a CallbackNotifier
 * that wraps the stored callback.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class CallbackTaskFactory implements QueueTask {
    private final MobileKeysCallback callback;
    private final AnalyticsListener errorListener;
    private final SettingsStore settings;

    public CallbackTaskFactory(MobileKeysCallback callback, AnalyticsListener errorListener, SettingsStore settings) {
        this.callback = callback;
        this.errorListener = errorListener;
        this.settings = settings;
    }

    @Override
    public SyncResult resolve() {
        settings.activateHceIfSupported();
        errorListener.updateSuperProperties();

        return new CallbackNotifier(callback);
    }
}

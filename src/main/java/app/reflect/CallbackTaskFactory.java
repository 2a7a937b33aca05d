package app.reflect;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class CallbackTaskFactory implements QueueTask {
    private final MobileKeysCallback callback;
    private final AnalyticsListener errorListener;
    private final SettingsStore configData;

    public CallbackTaskFactory(MobileKeysCallback callback, AnalyticsListener errorListener, SettingsStore configData) {
        this.callback = callback;
        this.errorListener = errorListener;
        this.configData = configData;
    }

    @Override
    public SyncResult resolve() {
        configData.activateHceIfSupported();
        errorListener.updateSuperProperties();

        return new CallbackNotifier(callback);
    }
}

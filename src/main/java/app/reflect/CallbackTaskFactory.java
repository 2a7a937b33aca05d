package app.reflect;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class CallbackTaskFactory implements QueueTask {
    private final MobileKeysCallback callback;
    private final ErrorListener errorListener;
    private final SettingsStore configData;

    public CallbackTaskFactory(MobileKeysCallback callback, ErrorListener errorListener, SettingsStore configData) {
        this.callback = callback;
        this.errorListener = errorListener;
        this.configData = configData;
    }

    @Override
    public SyncResult resolve() {
        configData.clearCredentials();
        errorListener.reportError();

        return new CallbackNotifier(callback);
    }
}

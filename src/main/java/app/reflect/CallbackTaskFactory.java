package app.reflect;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class CallbackTaskFactory implements QueueTask {
    private final MobileKeysCallback callback;
    private final ErrorListener errorListener;
    private final ConfigData configData;

    public CallbackTaskFactory(MobileKeysCallback callback, ErrorListener errorListener, ConfigData configData) {
        this.callback = callback;
        this.errorListener = errorListener;
        this.configData = configData;
    }

    @Override
    public Task createTask() {
        configData.clearCredentials();
        errorListener.reportError();

        return new CallbackNotifier(callback);
    }
}

package app.reflect;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class CallbackWrapper implements QueueTask {

  private final SeosSecureElementSession provider;
  private final MobileKeysCallback callback;

  public CallbackWrapper(
      final SeosSecureElementSession provider, final MobileKeysCallback callback) {
    this.provider = provider;
    this.callback = callback;
  }

  @Override
  public SyncResult resolve() {
    new KeySyncer(provider).syncKeys();

    return new CallbackNotifier(callback);
  }
}

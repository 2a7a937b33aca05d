/*
 * Acts as a queued task: resolving it first syncs keys through a KeySyncer built on the stored
 * session, then returns a CallbackNotifier that wraps the stored callback.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class CallbackWrapper implements QueueTask {

  private final SeosSecureElementSession session;
  private final MobileKeysCallback callback;

  public CallbackWrapper(
      final SeosSecureElementSession session, final MobileKeysCallback callback) {
    this.session = session;
    this.callback = callback;
  }

  @Override
  public SyncResult resolve() {
    // The sync runs to completion before the notifier is built, so if syncKeys throws, no notifier
    // is returned.
    new KeySyncer(session).syncKeys();

    return new CallbackNotifier(callback);
  }
}

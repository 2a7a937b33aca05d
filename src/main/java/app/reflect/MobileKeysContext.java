package app.reflect;

/**
 * What a task of the endpoint setup reads from the MobileKeys instance that runs it.
 */
public interface MobileKeysContext {

    /**
     * KeyManager returns the objects it was built with.
     */
    SettingsStore getSettings();

    SeosSecureElementSession getSecureElement();
}

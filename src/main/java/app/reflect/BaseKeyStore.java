package app.reflect;

/**
 * The key source of the stored secure element pages: AbstractAesCbcCipher under the name its users
 * (ContextAdapter, PrefsStore, SessionKeys2) give it.
 */
public abstract class BaseKeyStore extends AbstractAesCbcCipher {
}

package app.reflect;

/**
 * Builds a {@link Slot} from a {@link CacheFileKey}.
 */
public interface JsonTransform {

    Slot transform(CacheFileKey key);
}

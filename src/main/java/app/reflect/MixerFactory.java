package app.reflect;

/**
 * A range of code points numbered from zero: its size, the offset of a code point in it and back, and whether a
 * value lies in it.
 */
public abstract class MixerFactory {

    public abstract int size();

    /**
     * encode and decode undo each other for values in the range; isValid tells which values those
     * are.
     */
    public abstract int encode(int value);

    public abstract int decode(int code);

    public abstract boolean isValid(int value);
}

package app.reflect;

public class Faults extends ApduRuntimeException {

    public Faults(short reason) {
        super(reason);
    }

    /**
     * Always throws; it never returns normally.
     */
    public static void throwIt(short reason) throws Faults  {
        throw new Faults(reason);
    }
}

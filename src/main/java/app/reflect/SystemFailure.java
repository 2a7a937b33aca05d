/*
 * An ApduRuntimeException that carries a short reason code; throwIt builds and throws one in a
 * single call.
 */
package app.reflect;

public class SystemFailure extends ApduRuntimeException {

    public SystemFailure(short reason) {
        super(reason);
    }

    public static void throwIt(short reason) throws SystemFailure  {
        throw new SystemFailure(reason);
    }
}

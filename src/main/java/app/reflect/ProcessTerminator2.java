/*
 * Ends the current Android process after calling up to three static no-arg methods by reflection,
 * with class and method names built at runtime by StringDecoder. The first two results, read as
 * Integers, decide whether the third method runs and overwrites exitCode. killProcess runs
 * afterwards either way. Any throwable, including the cause of a failed reflective call, leaves
 * terminateProcess unchecked.
 */
package app.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ProcessTerminator2 {

    public static int exitCode = 0;
    public static int offset = 1;
    public static int exitModulus = 2;

    private ProcessTerminator2() {}

    public static void terminateProcess() {
        try {
            // Class and method names are decoded at runtime and invoked reflectively.
            Method seedMethod = Class.forName(StringDecoder.decodePair("",
                    (char) (KeyAlpha.value() ^ 0xba093ea9),
                    (char) (KeyBeta.value() ^ 0xaa995511)))
                    .getMethod(StringDecoder.decodePair("",
                    (char) (KeyGamma.value() ^ 0x98040425),
                    (char) (KeyBeta.value() ^ 0xaa995513)));
            Object seed;
            try {
                seed = seedMethod.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                // The reflective wrapper is unwrapped so that the invoked method's own exception
                // propagates.
                throw e.getCause();
            }
            // A result that is not an Integer fails this cast with ClassCastException, which the
            // outer handler rethrows.
            int baseValue = ((Integer) seed).intValue() + offset;
            Method factorMethod = Class.forName(StringDecoder.decodeTriple("",
                    (char) (KeyBeta.value() ^ 0xaa995581),
                    (char) (KeyGamma.value() ^ 0x980404c8),
                    (char) (KeyGamma.value() ^ 0x980404ce)))
                    .getMethod(StringDecoder.decodePair("",
                    (char) (KeyDelta.value() ^ 0x4cdef971),
                    (char) (KeyGamma.value() ^ 0x980404c1)));
            Object factor;
            try {
                factor = factorMethod.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // With offset 1, exitModulus 2 and exitCode 0: a seed of 4 and a factor of 3 give 5 *
            // 3 = 15, and 15 % 2 = 1, so the third method runs. A seed of 3 gives 4 * 3 % 2 = 0,
            // so the third method is skipped. The product wraps on int overflow.
            if (baseValue * ((Integer) factor).intValue() % exitModulus != exitCode) {
                Method codeMethod = Class.forName(StringDecoder.decodePair("",
                        (char) (KeyBeta.value() ^ 0xaa995587),
                        (char) (KeyBeta.value() ^ 0xaa99551c)))
                        .getMethod(StringDecoder.decodePair("",
                        (char) (KeyDelta.value() ^ 0x4cdef912),
                        (char) (KeyGamma.value() ^ 0x980404cd)));
                Object code;
                try {
                    code = codeMethod.invoke(null, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                exitCode = (Integer) code;
            }
            // This line is reached whichever branch was taken, unless a reflective step threw
            // first.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static int getMagicValue() {
        return 71;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast is erased, so the original throwable leaves unchanged without a
        // checked-exception declaration.
        throw (T) thrown;
    }
}

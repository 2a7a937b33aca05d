/*
 * Wraps a single mutable int with a getter, a setter and a decimal toString, while also running
 * bookkeeping on four static state fields shared by all instances. Depending on that state,
 * setValue and toString may load a class by a name built at run time, call a static no-argument
 * method on it by reflection, and store its Integer result back into the state. Exceptions thrown
 * inside such a call reach the caller as the original cause.
 */
package app.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ValueHolder {

    private int value;
    /**
     * These fields are static, so every instance reads and writes the same state. The checks below
     * compare (stateValue + stateStep) * stateValue % stateBound with stateCounter or with 0.
     */
    public static int stateValue = 6;
    public static int stateCounter = 0;
    public static int stateStep = 1;
    public static int stateBound = 2;

    public ValueHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        // The field is read before the bookkeeping, so the returned value is the one held on
        // entry. With the initial values, (6 + 1) * 6 % 2 is 0, which equals stateCounter 0, so
        // the block is skipped.
        int currentValue = this.value;
        // Opaque state bookkeeping; it does not change the returned value.
        int check = (stateValue + stateStep) * stateValue % stateBound;
        int counter = stateCounter;
        if (check != counter) {
            int current = stateValue;
            if (current * (current + stateStep) % stateBound != 0) {
                stateValue = 15;
                stateCounter = 85;
            }
            stateValue = 17;
            stateCounter = 32;
        }
        return currentValue;
    }

    public void setValue(int value) throws Throwable {
        // The value is stored first, so it stays set even if a reflective call below throws.
        this.value = value;
        int current = stateValue;
        // Initially 6 * 7 % 2 is 0, so this block is skipped.
        if (current * (current + stateStep) % stateBound != 0) {
            stateValue = 94;
            Method method = Class.forName(StringCipher.decodePair("",
                    (char) (PrimaryCharKey.value() ^ 0x980404ba),
                    (char) (PrimaryCharKey.value() ^ 0x980404cf)))
                    .getMethod(StringCipher.decodeTriple("",
                    (char) (SecondaryCharKey.value() ^ 0xaa99555a),
                    (char) (TertiaryCharKey.value() ^ 0x4cdef98b),
                    (char) (QuaternaryCharKey.value() ^ 0xba093ebd)));
            Object[] args = new Object[0];
            Object result;
            try {
                // The null receiver means the looked-up method must be static. A result that is
                // not an Integer fails the cast in the assignment below.
                result = method.invoke(null, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so callers see the exception that the invoked
                // method itself threw.
                throw e.getCause();
            }
            stateCounter = (Integer) result;
        }
        // stateValue is reread because the block above may have set it to 94.
        current = stateValue;
        if (current * (current + stateStep) % stateBound != 0) {
            Method method = Class.forName(StringCipher.decodePair("",
                    (char) (QuaternaryCharKey.value() ^ 0xba093edb),
                    (char) (QuaternaryCharKey.value() ^ 0xba093eba)))
                    .getMethod(StringCipher.decodePair("",
                    (char) (SecondaryCharKey.value() ^ 0xaa9955ab),
                    (char) (PrimaryCharKey.value() ^ 0x980404ce)));
            Object[] args = new Object[0];
            Object result;
            try {
                result = method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            stateValue = (Integer) result;
            stateCounter = 79;
        }
    }

    public static int getLimit() {
        return 26;
    }

    @Override
    public String toString() {
        try {
            int currentValue = this.value;
            // 4 * 5 % 2 is 0, so this block is not entered.
            if (4 * (4 + 1) % 2 != 0) {
                int current = stateValue;
                if (current * (current + stateStep) % stateBound != 0) {
                    Method method = Class.forName(StringCipher.decodeTriple("",
                            (char) (QuaternaryCharKey.value() ^ 0xba093e46),
                            (char) (QuaternaryCharKey.value() ^ 0xba093e3a),
                            (char) (PrimaryCharKey.value() ^ 0x980404cb)))
                            .getMethod(StringCipher.decodeTriple("",
                            (char) (SecondaryCharKey.value() ^ 0xaa99550b),
                            (char) (TertiaryCharKey.value() ^ 0x4cdef976),
                            (char) (TertiaryCharKey.value() ^ 0x4cdef9a5)));
                    Object[] args = new Object[0];
                    Object result;
                    try {
                        result = method.invoke(null, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    stateValue = (Integer) result;
                    stateCounter = 78;
                }
            }
            // Formatted before the state check, so the returned text depends only on the value
            // read on entry.
            String string = Integer.toString(currentValue);
            if ((stateValue + stateStep) * stateValue % stateBound != stateCounter) {
                Method method = Class.forName(StringCipher.decodeTriple("",
                        (char) (SecondaryCharKey.value() ^ 0xaa995528),
                        (char) (PrimaryCharKey.value() ^ 0x980404e5),
                        (char) (SecondaryCharKey.value() ^ 0xaa995513)))
                        .getMethod(StringCipher.decodePair("",
                        (char) (QuaternaryCharKey.value() ^ 0xba093e35),
                        (char) (SecondaryCharKey.value() ^ 0xaa995515)));
                Object[] args = new Object[0];
                Object result;
                try {
                    result = method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                stateValue = (Integer) result;
                // A second reflective call supplies stateCounter after the first has supplied
                // stateValue.
                Method counterMethod = Class.forName(StringCipher.decodeTriple("",
                        (char) (TertiaryCharKey.value() ^ 0x4cdef9ab),
                        (char) (SecondaryCharKey.value() ^ 0xaa995551),
                        (char) (TertiaryCharKey.value() ^ 0x4cdef9a7)))
                        .getMethod(StringCipher.decodePair("",
                        (char) (QuaternaryCharKey.value() ^ 0xba093ea9),
                        (char) (PrimaryCharKey.value() ^ 0x980404c9)));
                Object[] counterArgs = new Object[0];
                Object counterResult;
                try {
                    counterResult = counterMethod.invoke(null, counterArgs);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                stateCounter = (Integer) counterResult;
            }
            return string;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...) so the
        // compiler treats that path as ending.
        throw (T) thrown;
    }
}

/*
 * Converts int and long values to big-endian byte arrays through ByteBuffer. Each call also tests
 * arithmetic on the shared public static fields and may overwrite them.
 */
package app.reflect;

import java.nio.ByteBuffer;

public class ByteEncoder {
    public static int multiplier = 23;
    public static int remainder = 0;
    public static int modulus = 2;
    public static int increment = 1;

    public static byte[] intToBytes(int value) {
        // The product is taken before any field can change, so it uses the values on entry;
        // unitValue() adds 1.
        int product = (multiplier + unitValue()) * multiplier;
        int currentModulus = modulus;

        // With the initial fields, (23 + 1) * 23 = 552, and 552 % 2 = 0 equals remainder 0, so
        // nothing is reassigned.
        if ((multiplier + increment) * multiplier % modulus != remainder) {
            multiplier = sizeValue();
            remainder = sizeValue();
        }

        if (product % currentModulus != remainder) {
            multiplier = 18;
            remainder = sizeValue();
        }

        // ByteBuffer writes high byte first by default, so 1 becomes {0, 0, 0, 1}; the result
        // depends only on value.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(value);
        return buffer.array();
    }

    public static int unitValue() {
        return 1;
    }

    public static int sizeValue() {
        return 15;
    }

    public static byte[] longToBytes(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(value);

        // This check runs after the long is written and never touches the buffer.
        int test = multiplier + increment;
        int b = multiplier;
        if (test * b % modulus != remainder) {
            multiplier = 89;
            remainder = 59;

            test = multiplier + unitValue();
            b = multiplier;
            if (test * b % modulus != remainder) {
                multiplier = sizeValue();
                remainder = 67;
            }
        }
        return buffer.array();
    }
}

/*
 * Static helpers for 32-byte integer fields and for 8-byte MAC values.
 */
package app.reflect;

import com.assaabloy.seos.access.util.SeosException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;

public final class CryptoUtils {

    private static final int FIELD_LENGTH = 32;
    public static final int MAC_LENGTH = 8;

    private CryptoUtils() {}

    /**
     * The output is big-endian and left-padded to 32 bytes, so 255 becomes 31 zero bytes followed
     * by 0xFF; Bouncy Castle throws if the value needs more than 32 bytes.
     */
    public static byte[] toFixedBytes(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(FIELD_LENGTH, value);
    }

    public static byte[] truncateToMacLength(byte[] bytes) {
        // Keeps the first 8 bytes, a shorter input is zero-padded to 8 by Arrays.copyOf, and null
        // is returned as null.
        return (bytes != null) ? Arrays.copyOf(bytes, MAC_LENGTH) : null;
    }

    public static void verifyMac(byte[] calculatedMac, byte[] expectedMac) {
        // MessageDigest.isEqual compares the whole arrays without stopping at the first differing
        // byte, and arrays of different lengths also fail.
        if (!MessageDigest.isEqual(expectedMac, calculatedMac)) {
            throw new SeosException("Invalid MAC");
        }
    }
}

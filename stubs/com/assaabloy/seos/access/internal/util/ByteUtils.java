// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.internal.util;

public final class ByteUtils {
    private ByteUtils() {
    }

    /** The short as two bytes, big-endian. */
    public static byte[] shortToByteArray(short value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }
}

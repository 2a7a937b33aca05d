// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.internal.util;

public final class BitOperation {
    private BitOperation() {
    }

    /** Whether bit bitIndex (0 = least significant) of value is set. */
    public static boolean isBitSet(byte value, int bitIndex) {
        return ((value >> bitIndex) & 1) != 0;
    }
}

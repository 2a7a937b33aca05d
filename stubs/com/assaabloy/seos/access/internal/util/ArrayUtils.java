// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.internal.util;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** A copy of the array, or null for null. */
    public static byte[] copy(byte[] array) {
        return array == null ? null : array.clone();
    }
}

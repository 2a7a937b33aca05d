/*
 * Deep copies of byte arrays, keeping null as null at both levels.
 */
package com.assaabloy.mobilekeys.common.tools;

/**
 * Copies of byte arrays; a null array gives null.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static byte[] copy(byte[] array) {
        return array == null ? null : array.clone();
    }

    public static byte[][] copy(byte[][] arrays) {
        if (arrays == null) {
            return null;
        }
        // Each inner array is cloned on its own, so the result shares no array with its input; a
        // null inner array stays null.
        byte[][] result = new byte[arrays.length][];
        for (int i = 0; i < arrays.length; i++) {
            result[i] = copy(arrays[i]);
        }
        return result;
    }
}

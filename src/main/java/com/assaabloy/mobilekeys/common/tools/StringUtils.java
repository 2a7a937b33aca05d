/*
 * One null-safe emptiness check for strings.
 */
package com.assaabloy.mobilekeys.common.tools;

/**
 * String helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * True for null and for a string of length zero; a string of only spaces counts as not empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}

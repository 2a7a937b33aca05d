package com.assaabloy.mobilekeys.common.tools;

/**
 * Hex conversion of byte arrays (upper case, two digits a byte).
 */
public final class HexUtils {

    private HexUtils() {
    }

    /**
     * Both helpers delegate to the Seos access library, so this layer formats and parses hex the
     * same way that library does.
     */
    public static String toHex(byte[] bytes) {
        return com.assaabloy.seos.access.internal.util.HexUtils.toHex(bytes);
    }

    public static byte[] toBytes(String hex) {
        return com.assaabloy.seos.access.internal.util.HexUtils.toBytes(hex);
    }
}

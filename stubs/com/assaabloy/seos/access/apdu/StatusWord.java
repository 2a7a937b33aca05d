// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.HexUtils;

/**
 * The two status bytes SW1 SW2 that end every response APDU (ISO/IEC 7816-4).
 */
public final class StatusWord {
    public static final StatusWord NO_ERROR = new StatusWord(0x9000);
    public static final StatusWord BYTES_REMAINING = new StatusWord(0x6100);
    public static final StatusWord WRONG_LENGTH = new StatusWord(0x6700);
    public static final StatusWord FILE_NOT_FOUND = new StatusWord(0x6A82);
    public static final StatusWord UNKNOWN = new StatusWord(0x6F00);

    private final int value;

    private StatusWord(int value) {
        this.value = value & 0xFFFF;
    }

    public static StatusWord of(int sw1, int sw2) {
        return new StatusWord(((sw1 & 0xFF) << 8) | (sw2 & 0xFF));
    }

    public int sw1() {
        return value >> 8;
    }

    public int sw2() {
        return value & 0xFF;
    }

    public byte[] toBytes() {
        return new byte[] {(byte) sw1(), (byte) sw2()};
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StatusWord && ((StatusWord) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "SW " + toHexString();
    }
}

package app.reflect;

/**
 * Array helpers of the card runtime (as Java Card's Util).
 */
public final class ByteOps {

    private ByteOps() {
    }

    /**
     * Returns the offset just past the copied bytes: destOff 4 with length 10 gives 14.
     */
    public static short arrayCopy(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        System.arraycopy(src, srcOff, dest, destOff, length);
        return (short) (destOff + length);
    }

    /** 0 when equal, else -1 or 1 as the first differing byte (unsigned) of src is less or greater. */
    public static byte arrayCompare(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        // A length of 0 returns 0. Bytes are compared unsigned, so 0x80 is greater than 0x7F.
        for (int i = 0; i < length; i++) {
            int a = src[srcOff + i] & 0xFF;
            int b = dest[destOff + i] & 0xFF;
            if (a != b) {
                return (byte) (a < b ? -1 : 1);
            }
        }
        return 0;
    }
}

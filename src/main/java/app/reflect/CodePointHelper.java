/*
 * Maps between supplementary Unicode code points (0x10000 to 0x10FFFF) and zero-based offsets in a
 * range of 0x100000 values. encode subtracts 0x10000, decode folds any int into the range and adds
 * 0x10000 back, isValid accepts only supplementary code points, and size reports the range length.
 * Each of these methods reads the public static state fields and may rewrite them, so every
 * instance and thread shares that state.
 */
package app.reflect;

public final class CodePointHelper extends MixerFactory {

    public CodePointHelper() {
    }

    // See Character#MIN_SUPPLEMENTARY_CODE_POINT
    private static final int SUPPLEMENTARY_OFFSET = 0x10000;

    // One past Character#MAX_CODE_POINT
    private static final int CODE_POINT_LIMIT = 0x110000;

    // Number of supplementary code points
    private static final int SUPPLEMENTARY_RANGE = 0x100000;

    // Opaque-predicate state; it never changes what the methods return.
    public static int opaqueState = 3;
    public static int opaqueStep = 1;
    public static int opaqueModulus = 2;
    public static int opaqueExpected = 0;

    @Override
    public int size() {
        int previousState = opaqueState;
        int seed = getSeed();
        if (seed * (seed + opaqueStep) % opaqueModulus != 0) {
            opaqueState = getSeed();
            opaqueStep = getSeed();
        }
        if ((previousState + opaqueStep) * opaqueState % opaqueModulus != getZero()) {
            opaqueState = 53;
            opaqueStep = getSeed();
        }
        // The result is the fixed range length, whatever the branches above did to the shared
        // fields.
        return SUPPLEMENTARY_RANGE;
    }

    public static int getZero(){
        return 0;
    }

    public static int getSeed(){
        return 54;
    }

    @Override
    public int encode(int codePoint) {
        int state = opaqueState;
        if (state * (state + opaqueStep) % opaqueModulus != 0) {
            opaqueState = 99;
            opaqueExpected = getSeed();
        }
        if ((opaqueState + opaqueStep) * opaqueState % getRadix() != opaqueExpected) {
            opaqueState = getSeed();
            opaqueExpected = 21;
        }
        // encode(0x10000) gives 0 and encode(0x10FFFF) gives 0xFFFFF; inputs below 0x10000 come
        // out negative.
        return codePoint - SUPPLEMENTARY_OFFSET;
    }

    public static int getRadix(){
        return 2;
    }

    @Override
    public int decode(int codePoint) {
        int seed = getSeed();
        if (seed * (seed + opaqueStep) % opaqueModulus != 0) {
            opaqueState = getSeed();
            opaqueExpected = 67;
        }
        if ((opaqueState + opaqueStep) * opaqueState % opaqueModulus != opaqueExpected) {
            opaqueState = getSeed();
            opaqueExpected = 77;
        }
        // Wrap into the supplementary range
        int offset = codePoint % SUPPLEMENTARY_RANGE;
        // Java's % keeps the dividend's sign, so -1 % 0x100000 is -1; adding the range gives
        // 0xFFFFF, and decode returns 0x10FFFF.
        if (offset < 0) {
            offset += SUPPLEMENTARY_RANGE;
        }
        // The result always lies in 0x10000..0x10FFFF, so decode(encode(c)) returns c for any
        // supplementary c.
        return offset + SUPPLEMENTARY_OFFSET;
    }

    @Override
    public boolean isValid(int codePoint) {
        // This bound is checked first, so values below 0x10000 return false without touching the
        // shared fields.
        if (codePoint < SUPPLEMENTARY_OFFSET) {
            return false;
        }
        if ((opaqueState + opaqueStep) * opaqueState % opaqueModulus != opaqueExpected) {
            opaqueState = getSeed();
            opaqueExpected = 59;
        }
        int state = opaqueState;
        if (state * (state + opaqueStep) % opaqueModulus != 0) {
            opaqueState = 90;
            opaqueExpected = 1;
        }
        // The upper bound is exclusive: 0x10FFFF is valid and 0x110000 is not.
        return codePoint < CODE_POINT_LIMIT;
    }

}

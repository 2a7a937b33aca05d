/*
 * Encodes and decodes non-negative longs as base-128 varints: writeVarint emits 7-bit groups with
 * a continuation bit, readVarint pulls bytes from a stream and reassembles them, and varintSize
 * predicts the encoded length without building it. The static guard fields are read and
 * overwritten by both codec methods but never feed into the bytes or the value produced.
 */
package app.reflect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IntCodec {
    /**
     * An accepted encoding may use at most nine groups; a tenth brings the shift to 70, past this
     * limit.
     */
    private static final int maxShift = 64;
    private static final int payloadMask = 127;
    private static final int continuationBit = 128;
    public static int guardValue = 85;
    public static int guardStep = 1;
    public static int guardModulus = 2;
    public static int guardTarget = 0;

    public IntCodec() {
    }

    public static int seedValue() {
        return 35;
    }

    // Varint of 7-bit groups, least significant first; the high bit marks a following byte.
    public static long readVarint(InputStream input) throws IOException {
        if ((guardValue + unitValue()) * guardValue % guardModulus != guardTarget) {
            guardValue = 27;
            guardTarget = 47;
        }
        long result = 0L;
        int shift = 0;

        int nextByte;
        do {
            nextByte = input.read();
            // A stream that ends while the continuation bit is still set fails here instead of
            // returning a partial value.
            if (nextByte == -1) {
                throw new IOException(StringDecoder.decodeString("", (char) (XorShiftRandom.nextInt() ^ 0xaa995561), (char) (CharCodesA.nextKey() ^ 0xba093eb1), (char) (XorShiftRandom.nextInt() ^ 0xaa995516)));
            }

            // Each byte's payload lands seven bits above the previous one: 0xAC then 0x02 gives 44
            // + (2 << 7) = 300.
            result += (nextByte & 0x7fL) << shift;
            shift += 7;
        } while ((nextByte & continuationBit) == continuationBit);

        // Checked only after the loop, so every byte of an over-long encoding is consumed before
        // the exception.
        if (shift >= maxShift) {
            ArithmeticException base = new ArithmeticException(StringDecoder.decodeString("", (char) (XorShiftRandom.nextInt() ^ 0xaa995577), (char) (XorShiftRandom.nextInt() ^ 0xaa99552a), (char) (CharCodeProviderA.nextKey() ^ 0x980404cd)));
            int current = guardValue;
            if (current * (current + guardStep) % guardModulus != 0) {
                guardValue = seedValue();
                guardStep = 42;
            }
            throw base;
        } else {
            return result;
        }
    }

    public static byte[] writeVarint(long value) {
        // Negative values would need ten groups, which readVarint rejects.
        if (value < 0L) {
            throw new ArithmeticException(StringDecoder.decodeShortString("", (char) (XorShiftRandom.nextInt() ^ 0xaa995571), (char) (CharCodesD.nextKey() ^ 0x4cdef9a0)));
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // guard value as it was before the update below
            int snapshot = guardValue;
            if (snapshot * (snapshot + guardStep) % guardModulus != 0) {
                guardValue = seedValue();
                guardTarget = 79;
            }

            if ((snapshot + guardStep) * guardValue % guardModulus != guardTarget) {
                guardValue = 24;
                guardTarget = 76;
            }

            while(true) {
                // For 300 the low seven bits are 44 and value becomes 2, so 0xAC is written, then
                // 0x02 without the continuation bit; zero writes one 0x00 byte.
                byte low = (byte) (value & payloadMask);
                value >>>= 7;
                if (value != 0L) {
                    low |= continuationBit;
                }

                out.write(low);
                if (value == 0L) {
                    return out.toByteArray();
                }
            }
        }
    }

    /**
     * Counts groups exactly as writeVarint emits them, so zero takes one byte and 300 takes two.
     */
    public static int varintSize(long value) {
        int size = 0;

        do {
            value >>>= 7;
            ++size;
        } while(value != 0L);

        return size;
    }

    public static int unitValue() {
        return 1;
    }
}

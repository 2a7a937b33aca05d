/*
 * Buffers length-prefixed data in memory: writeString turns a string into its
 * platform-default-charset bytes, writes their count through writeLength as the bytes returned by
 * IntCodec.writeVarint, then writes the bytes themselves. encodedLength computes that same total
 * up front from IntCodec.varintSize. Each method also updates the static state fields, which are
 * shared by every instance and every caller.
 */
package app.reflect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class LengthUtil extends ByteArrayOutputStream {

    public void writeLength(long value) throws IOException {
        // Opaque state bookkeeping; it does not change what is written.
        int current = LengthUtil.stateValue;
        // With the initial stateValue 87 and stateStep 1, 87 * 88 % 2 is 0, so this reset is
        // skipped.
        if (current * (current + LengthUtil.stateStep) % defaultBound() != 0) {
            LengthUtil.stateValue = 13;
            LengthUtil.stateCounter = 80;
        }
        // (87 + 1) * 87 % 2 is 0, which equals defaultCounter(), so with the initial values this
        // block is also skipped.
        if ((LengthUtil.stateValue + LengthUtil.stateStep) * LengthUtil.stateValue % LengthUtil.stateBound
                != defaultCounter()) {
            LengthUtil.stateValue = resetValue();
            LengthUtil.stateCounter = resetValue();
        }
        write(IntCodec.writeVarint(value));
    }

    public static int defaultBound() {
        return 2;
    }

    public static int defaultCounter() {
        return 0;
    }

    public static int resetValue() {
        return 99;
    }

    public void writeString(String s) throws IOException {
        // getBytes() without a charset uses the platform default, so the byte count, and with it
        // the prefix, can differ between platforms for non-ASCII text.
        byte[] bytes = s.getBytes();
        if ((LengthUtil.stateValue + LengthUtil.stateStep) * LengthUtil.stateValue % LengthUtil.stateBound
                != LengthUtil.stateCounter) {
            LengthUtil.stateValue = resetValue();
            LengthUtil.stateCounter = 25;
            int current = LengthUtil.stateValue;
            if (current * (current + LengthUtil.stateStep) % LengthUtil.stateBound != 0) {
                LengthUtil.stateValue = 9;
                LengthUtil.stateCounter = 70;
            }
        }
        // The prefix counts bytes, not chars, and is written before the bytes so a reader knows
        // how many to take.
        writeLength((long) bytes.length);
        write(bytes);
    }

    public static int encodedLength(String s) {
        int len = s.getBytes().length;
        int current = LengthUtil.stateValue;
        if (current * (current + LengthUtil.stateStep) % LengthUtil.stateBound != 0) {
            LengthUtil.stateValue = 13;
            LengthUtil.stateCounter = 58;
        }
        int size = IntCodec.varintSize(len);
        if ((LengthUtil.stateValue + LengthUtil.stateStep) * LengthUtil.stateValue % LengthUtil.stateBound
                != LengthUtil.stateCounter) {
            LengthUtil.stateValue = 44;
            LengthUtil.stateCounter = 28;
        }
        // For example, "hi" has 2 bytes, so the result is varintSize(2) + 2.
        return size + len;
    }

    public static int stateValue = 87;
    public static int stateCounter = 0;
    public static int stateStep = 1;
    public static int stateBound = 2;
}

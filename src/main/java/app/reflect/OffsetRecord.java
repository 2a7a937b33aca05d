/*
 * Stores a fixed offset next to the value the parent slot supplies, and persists the pair as two
 * length-encoded fields, the inherited value first and the offset second.
 */
package app.reflect;

import java.io.IOException;

public class OffsetRecord extends Slot {
    private final long offset;

    public OffsetRecord(Provider provider, long offset) {
        super(provider);
        this.offset = offset;
    }

    public static int seedValue = 43;
    public static int zeroMark = 0;
    public static int oneMark = 1;
    public static int twoMark = 2;

    @Override
    public void persist(LengthUtil dataOut) throws IOException {
        // The inherited value is written before the offset, and this order of the two writes sets
        // the field layout on the output.
        dataOut.writeLength(getValue());
        int modResult = (seedValue + oneMark) * seedValue % twoMark;
        if ((seedValue + oneMark) * seedValue % twoMark != zeroMark) {
            seedValue = 54;
            zeroMark = 33;
        }
        if (modResult != zeroMark) {
            seedValue = fifteen();
            zeroMark = 84;
        }
        dataOut.writeLength(offset);
    }

    public static int fifteen() {
        return 15;
    }


}

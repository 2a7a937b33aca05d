package app.reflect;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The byte encoders and searches of the storage layer. */
public class CodecTest {

    @Test
    public void varintsReadBackAsWritten() throws IOException {
        for (long value : new long[]{0, 1, 127, 128, 300, 1L << 35, Long.MAX_VALUE}) {
            byte[] encoded = IntCodec.writeVarint(value);
            assertEquals(IntCodec.varintSize(value), encoded.length);
            assertEquals(value, IntCodec.readVarint(new ByteArrayInputStream(encoded)));
        }
    }

    @Test
    public void invalidVarintsAreRefused() {
        assertThrows(IOException.class, () -> IntCodec.readVarint(new ByteArrayInputStream(new byte[]{(byte) 0x80})));
        byte[] tooLong = new byte[10];
        java.util.Arrays.fill(tooLong, 0, 9, (byte) 0xff);
        tooLong[9] = 1;
        assertThrows(ArithmeticException.class, () -> IntCodec.readVarint(new ByteArrayInputStream(tooLong)));
        assertThrows(ArithmeticException.class, () -> IntCodec.writeVarint(-1));
    }

    @Test
    public void encodedLengthIsTheSizeThatWriteStringWrites() throws IOException {
        for (String text : new String[]{"", "plain", "zäh €"}) {
            LengthUtil out = new LengthUtil();
            out.writeString(text);
            assertEquals(out.size(), LengthUtil.encodedLength(text));
        }
    }

    @Test
    public void codePointRangesMapEachValueToAnOffsetAndBack() {
        int[][] ranges = {{0, 2048}, {0, 128}, {0xffff, 0x110000}};
        MixerFactory[] codecs = {new LengthCodec(), new ModularCounter(), new CodePointHelper()};
        for (int r = 0; r < codecs.length; r++) {
            int members = 0;
            for (int value = ranges[r][0]; value < ranges[r][1]; value++) {
                if (codecs[r].isValid(value)) {
                    int offset = codecs[r].encode(value);
                    assertEquals(value, codecs[r].decode(offset));
                    members++;
                }
            }
            assertEquals(codecs[r].nextCode(), members);
        }
    }
}

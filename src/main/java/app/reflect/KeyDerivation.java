/*
 * Derives two byte strings from a key pair and a transaction count. CMAC under the pair's MAC key
 * runs in counter mode until at least 22 bytes have been collected. The count is then prepended to
 * the first 6 of those bytes, bytes 6 to 21 form the second value, and both are returned wrapped
 * in DerivedKeys.
 */
package app.reflect;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.ByteUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

public class KeyDerivation {

    private static final byte[] EMPTY = HexUtils.toBytes("");

    private static final int OUTPUT_LENGTH = 22;

    private KeyDerivation() {}

    public static DerivedKeys deriveKeys(SymmetricKeyPair keys, short transactionCount) {
        int counter = 1;
        FluentOutputStream allOutput = new FluentOutputStream();
        // CMAC-based counter mode until enough output bytes are collected
        while (allOutput.size() < OUTPUT_LENGTH) {
            // Each block's input is the count, then the EMPTY bytes, then 0xB0 as a short, then
            // the one-byte counter starting at 1. The loop relies on every CMAC call adding at
            // least one byte.
            FluentOutputStream kdfInput = new FluentOutputStream();
            kdfInput.write(ByteUtils.shortToByteArray(transactionCount));
            kdfInput.write(EMPTY);
            kdfInput.write(ByteUtils.shortToByteArray((short) 0xB0));
            kdfInput.write((byte) counter);
            byte[] kdfOutput = keys.macKey().cmac(kdfInput.toByteArray());
            allOutput.write(kdfOutput);
            counter++;
        }

        // For example, if each CMAC yields 16 bytes, two rounds give 32 bytes and bytes 22 to 31
        // are never used.
        byte[] outputBytes = allOutput.toByteArray();

        byte[] macKeyPrefix = new FluentOutputStream()
                .write(ByteUtils.shortToByteArray(transactionCount))
                .write(Arrays.copyOfRange(outputBytes, 0, 6))
                .toByteArray();

        byte[] encKeySuffix = Arrays.copyOfRange(outputBytes, 6, OUTPUT_LENGTH);

        return new DerivedKeys(macKeyPrefix, encKeySuffix);
    }

    public static class DerivedKeys {

    private final byte[] prefix;
    private final byte[] suffix;

    public DerivedKeys(byte[] prefix, byte[] suffix) {
        this.prefix = ArrayUtils.copy(prefix);
        this.suffix = ArrayUtils.copy(suffix);
    }

    public byte[] getPrefix() {
        return ArrayUtils.copy(prefix);
    }

    public byte[] getSuffix() {
        return ArrayUtils.copy(suffix);
    }

    }
}

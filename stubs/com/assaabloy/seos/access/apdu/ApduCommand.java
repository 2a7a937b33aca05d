// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.HexUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A command APDU (ISO/IEC 7816-4): header CLA INS P1 P2, optional data, optional Le (the expected length,
 * 256 for a short Le of 00).
 */
public class ApduCommand {
    /** CLA bits b4-b3: secure messaging. */
    static final int CLA_SECURE_MESSAGING = 0x0C;
    /** CLA bit b5: command chaining. */
    static final int CLA_CHAINING = 0x10;

    private final byte[] header;
    private final byte[] data;
    private final Integer le;

    public ApduCommand(int cla, int ins, int p1, int p2, byte[] data, Integer le) {
        this.header = new byte[] {(byte) cla, (byte) ins, (byte) p1, (byte) p2};
        this.data = data == null ? null : data.clone();
        this.le = le;
    }

    public static ApduCommand parse(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            throw new IllegalArgumentException("a command APDU needs at least 4 bytes");
        }
        int n = apdu.length;
        if (n == 4) {
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], null, null);
        }
        int b4 = apdu[4] & 0xFF;
        if (n == 5) {
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], null, b4 == 0 ? 256 : b4);
        }
        if (b4 != 0) {
            if (n == 5 + b4) {
                return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], Arrays.copyOfRange(apdu, 5, n), null);
            }
            if (n == 6 + b4) {
                int le = apdu[n - 1] & 0xFF;
                return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], Arrays.copyOfRange(apdu, 5, n - 1),
                        le == 0 ? 256 : le);
            }
            throw new IllegalArgumentException("bad APDU length: " + HexUtils.toHex(apdu));
        }
        // extended length
        int x = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
        if (n == 7) {
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], null, x == 0 ? 65536 : x);
        }
        if (n == 7 + x) {
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], Arrays.copyOfRange(apdu, 7, n), null);
        }
        if (n == 9 + x) {
            int le = ((apdu[n - 2] & 0xFF) << 8) | (apdu[n - 1] & 0xFF);
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], Arrays.copyOfRange(apdu, 7, n - 2),
                    le == 0 ? 65536 : le);
        }
        throw new IllegalArgumentException("bad APDU length: " + HexUtils.toHex(apdu));
    }

    public static ApduCommand parseHexString(String hex) {
        return parse(HexUtils.toBytes(hex));
    }

    public byte[] getHeader() {
        return header.clone();
    }

    public byte[] getData() {
        return data == null ? null : data.clone();
    }

    public Integer getLe() {
        return le;
    }

    int cla() {
        return header[0] & 0xFF;
    }

    int ins() {
        return header[1] & 0xFF;
    }

    /** SELECT by DF name (an AID): INS A4, P1 04, interindustry class. */
    public boolean isSelectAid() {
        return (cla() & 0x80) == 0 && ins() == 0xA4 && header[2] == 0x04;
    }

    public boolean usesSecureMessaging() {
        return (cla() & CLA_SECURE_MESSAGING) != 0;
    }

    public boolean isChained() {
        return (cla() & CLA_CHAINING) != 0;
    }

    /** The header with the secure-messaging and chaining bits set as asked, without data and Le. */
    public ApduCommand copyWithoutData(boolean secureMessaging, boolean chained) {
        int cla = cla() & ~(CLA_SECURE_MESSAGING | CLA_CHAINING);
        if (secureMessaging) {
            cla |= CLA_SECURE_MESSAGING;
        }
        if (chained) {
            cla |= CLA_CHAINING;
        }
        return new ApduCommand(cla, header[1], header[2], header[3], null, null);
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, 4);
        int nc = data == null ? 0 : data.length;
        boolean extended = nc > 255 || (le != null && le > 256);
        if (nc > 0) {
            if (extended) {
                out.write(0);
                out.write(nc >> 8);
                out.write(nc);
            } else {
                out.write(nc);
            }
            out.write(data, 0, nc);
        }
        if (le != null) {
            if (extended) {
                if (nc == 0) {
                    out.write(0);
                }
                out.write((le >> 8) & 0xFF);
                out.write(le & 0xFF);
            } else {
                out.write(le & 0xFF);
            }
        }
        return out.toByteArray();
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public String toString() {
        return toHexString();
    }
}

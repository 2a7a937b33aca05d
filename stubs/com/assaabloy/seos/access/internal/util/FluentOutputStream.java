// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.internal.util;

import java.io.ByteArrayOutputStream;

/**
 * A byte buffer whose writes chain.
 */
public class FluentOutputStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public FluentOutputStream write(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
        return this;
    }

    public FluentOutputStream write(byte value) {
        out.write(value);
        return this;
    }

    /**
     * Writes a BER length: the short form for lengths under 128 when n is 1, else 0x80|n followed by
     * the length in n bytes, big-endian.
     */
    public FluentOutputStream writeLength(int length, int n) {
        if (n == 1 && length < 0x80) {
            return write((byte) length);
        }
        write((byte) (0x80 | n));
        for (int i = n - 1; i >= 0; i--) {
            write((byte) (length >> (8 * i)));
        }
        return this;
    }

    public int size() {
        return out.size();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}

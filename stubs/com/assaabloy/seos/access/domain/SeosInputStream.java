// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.domain;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads BER-TLV Seos objects one after another from a byte array. A 00 byte where a tag would start
 * (padding) ends the stream like its end does.
 */
public class SeosInputStream {
    private final byte[] bytes;
    private int pos;

    public SeosInputStream(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The next object (an Oid for tag 06), or null at the end. */
    public SeosObject readObject() throws IOException {
        if (pos >= bytes.length || bytes[pos] == 0x00) {
            return null;
        }
        int tag = next();
        if ((tag & 0x1F) == 0x1F) {
            int b;
            do {
                b = next();
                tag = (tag << 8) | b;
            } while ((b & 0x80) != 0);
        }
        int length = next();
        if (length > 0x80) {
            int n = length & 0x7F;
            if (n > 3) {
                throw new IOException("unsupported length of " + n + " bytes");
            }
            length = 0;
            for (int i = 0; i < n; i++) {
                length = (length << 8) | next();
            }
        } else if (length == 0x80) {
            throw new IOException("indefinite length");
        }
        if (pos + length > bytes.length) {
            throw new IOException("object 0x" + Integer.toHexString(tag) + " runs past the end");
        }
        byte[] value = Arrays.copyOfRange(bytes, pos, pos + length);
        pos += length;
        return tag == 0x06 ? new Oid(value) : new SeosObject(new SeosTag(tag), value);
    }

    private int next() throws IOException {
        if (pos >= bytes.length) {
            throw new IOException("truncated object");
        }
        return bytes[pos++] & 0xFF;
    }
}

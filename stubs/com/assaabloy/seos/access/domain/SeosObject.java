// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/**
 * A Seos data object: a tag and its value, BER-TLV encoded.
 */
public class SeosObject {
    private final SeosTag tag;
    private final byte[] data;

    public SeosObject(SeosTag tag, byte[] data) {
        this.tag = tag;
        this.data = data.clone();
    }

    public SeosTag seosTag() {
        return tag;
    }

    public byte[] seosData() {
        return data.clone();
    }

    /** Tag, BER length and value. */
    public byte[] tlvEncode() {
        FluentOutputStream out = new FluentOutputStream().write(tag.toBytes());
        int n = data.length;
        if (n < 0x80) {
            out.writeLength(n, 1);
        } else {
            out.writeLength(n, n <= 0xFF ? 1 : n <= 0xFFFF ? 2 : 3);
        }
        return out.write(data).toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SeosObject)) {
            return false;
        }
        SeosObject other = (SeosObject) o;
        return tag.equals(other.tag) && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return 31 * tag.hashCode() + Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return tag + ":" + HexUtils.toHex(data);
    }
}

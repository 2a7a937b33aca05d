// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.domain;

/**
 * An object identifier (tag 06), held as its DER content bytes; it names an application (ADF) of the
 * secure element.
 */
public class Oid extends SeosObject {
    public static final SeosTag TAG = new SeosTag(0x06);

    public Oid(byte[] seosData) {
        super(TAG, seosData);
    }

    /** The dotted form, e.g. 1.3.6.1.4.1.12345.1. */
    @Override
    public String toString() {
        byte[] d = seosData();
        StringBuilder sb = new StringBuilder();
        long value = 0;
        boolean first = true;
        for (byte b : d) {
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                if (first) {
                    int arc1 = value < 40 ? 0 : value < 80 ? 1 : 2;
                    sb.append(arc1).append('.').append(value - 40L * arc1);
                    first = false;
                } else {
                    sb.append('.').append(value);
                }
                value = 0;
            }
        }
        return sb.toString();
    }
}

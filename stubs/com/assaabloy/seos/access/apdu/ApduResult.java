// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/**
 * A response APDU: response data followed by the status word.
 */
public class ApduResult {
    private final byte[] bytes;

    public ApduResult(byte[] responseInclSW) {
        if (responseInclSW == null || responseInclSW.length < 2) {
            throw new IllegalArgumentException("a response APDU needs at least the two status bytes");
        }
        this.bytes = responseInclSW.clone();
    }

    public boolean hasData() {
        return bytes.length > 2;
    }

    public byte[] data() {
        return Arrays.copyOf(bytes, bytes.length - 2);
    }

    public StatusWord status() {
        return StatusWord.of(bytes[bytes.length - 2], bytes[bytes.length - 1]);
    }

    /** 61xx: more response data waits for a GET RESPONSE. */
    public boolean isMoreDataStatus() {
        return (bytes[bytes.length - 2] & 0xFF) == 0x61;
    }

    /** 9000, or 61xx (success with more data to fetch). */
    public boolean isValidStatus() {
        return StatusWord.NO_ERROR.equals(status()) || isMoreDataStatus();
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    public String toHexString() {
        return HexUtils.toHex(bytes);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}

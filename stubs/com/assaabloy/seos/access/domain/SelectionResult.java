// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/** The secure element's answer to the selection that opened a session. */
public final class SelectionResult {
    private final byte[] response;

    public SelectionResult(byte[] response) {
        this.response = response.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectionResult && Arrays.equals(response, ((SelectionResult) o).response);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(response);
    }

    @Override
    public String toString() {
        return HexUtils.toHex(response);
    }
}

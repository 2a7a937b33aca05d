// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/** The secure element's endpoint parameters: its Seos id. */
public final class EndpointParameters {
    private final byte[] seosId;

    public EndpointParameters(byte[] seosId) {
        this.seosId = seosId.clone();
    }

    /** The Seos id in hex. */
    public String seosId() {
        return HexUtils.toHex(seosId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EndpointParameters && Arrays.equals(seosId, ((EndpointParameters) o).seosId);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(seosId);
    }
}

// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;
import com.assaabloy.seos.access.domain.SeosTag;

import java.nio.charset.StandardCharsets;

/**
 * The objects GET DATA reads, by tag: in the global file the endpoint parameters (C0, the Seos id) and
 * data objects; in an application its OTP counter (D3) and the next OTP (D5, computed by the secure element).
 */
public final class SeosObjects<T> {
    public static final SeosObjects<EndpointParameters> ENDPOINT_PARAMETERS = new SeosObjects<>(0xC0, Kind.ENDPOINT_PARAMETERS);
    public static final SeosObjects<OtpCounter> OTP_COUNTER_VALUE = new SeosObjects<>(0xD3, Kind.OTP_COUNTER);
    public static final SeosObjects<OtpValue> OTP_VALUE = new SeosObjects<>(0xD5, Kind.OTP_VALUE);

    private enum Kind { ENDPOINT_PARAMETERS, OTP_COUNTER, OTP_VALUE, DATA_OBJECT }

    private final SeosTag tag;
    private final Kind kind;

    private SeosObjects(int tag, Kind kind) {
        this.tag = new SeosTag(tag);
        this.kind = kind;
    }

    /** The data object with this tag. */
    public static SeosObjects<DataObject> dataObject(int tag) {
        return new SeosObjects<>(tag, Kind.DATA_OBJECT);
    }

    SeosTag tag() {
        return tag;
    }

    @SuppressWarnings("unchecked")
    T read(byte[] value) {
        switch (kind) {
            case ENDPOINT_PARAMETERS:
                return (T) new EndpointParameters(value);
            case OTP_COUNTER:
                long counter = 0;
                for (byte b : value) {
                    counter = (counter << 8) | (b & 0xFF);
                }
                return (T) new OtpCounter(counter);
            case OTP_VALUE:
                return (T) new OtpValue(new String(value, StandardCharsets.US_ASCII));
            default:
                return (T) new DataObject(tag, value);
        }
    }
}

// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.domain;

/** A one-time password as the secure element gives it, in decimal digits. */
public final class OtpValue {
    private final String digits;

    public OtpValue(String digits) {
        this.digits = digits;
    }

    public String formatted() {
        return digits;
    }
}

// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.domain;

/** The moving factor of a key's one-time passwords. */
public final class OtpCounter {
    private final long counter;

    public OtpCounter(long counter) {
        this.counter = counter;
    }

    public long counter() {
        return counter;
    }
}

// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.domain;

import java.util.Objects;

/** What an application (a mobile key) holds besides its keys: its external id, readback URL and state. */
public final class Metadata {
    private final String externalId;
    private final String readbackUrl;
    private final boolean active;

    public Metadata(String externalId, String readbackUrl, boolean active) {
        this.externalId = externalId;
        this.readbackUrl = readbackUrl;
        this.active = active;
    }

    public String externalId() {
        return externalId;
    }

    public String readbackUrl() {
        return readbackUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Metadata)) {
            return false;
        }
        Metadata other = (Metadata) o;
        return active == other.active && Objects.equals(externalId, other.externalId)
                && Objects.equals(readbackUrl, other.readbackUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(externalId, readbackUrl, active);
    }

    @Override
    public String toString() {
        return "Metadata{" + externalId + ", " + readbackUrl + ", " + (active ? "active" : "inactive") + "}";
    }
}

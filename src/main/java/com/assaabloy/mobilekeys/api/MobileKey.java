/*
 * Wraps a key's OID in an Identifier and exposes the readback URL and external id from its
 * metadata. Two keys are equal only when both their identifiers, compared by OID, and their
 * metadata are equal, and the hash combines the same two values.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;

/**
 * A mobile key held by the secure element: the OID of its application (ADF) and the metadata stored with it.
 */
public class MobileKey {

    private final Identifier identifier;
    private final Metadata metadata;

    public MobileKey(Oid oid, Metadata metadata) {
        // Identifier's constructor is package-private, so code outside this package gets
        // identifiers only from keys.
        this.identifier = new Identifier(oid);
        this.metadata = metadata;
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public String getReadbackURL() {
        return metadata.readbackUrl();
    }

    public String getExternalId() {
        return metadata.externalId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MobileKey)) {
            return false;
        }
        MobileKey other = (MobileKey) o;
        return identifier.equals(other.identifier) && metadata.equals(other.metadata);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, using the usual multiplier of 31, so
        // equal keys hash alike.
        return 31 * identifier.hashCode() + metadata.hashCode();
    }

    @Override
    public String toString() {
        return "MobileKey{" + identifier.value() + ", " + metadata + "}";
    }

    /**
     * The identity of a mobile key: its OID, and that OID in dotted form.
     */
    public static final class Identifier {
        private final Oid oid;

        Identifier(Oid oid) {
            this.oid = oid;
        }

        public Oid oid() {
            return oid;
        }

        /**
         * The Oid's string form, which MobileKey.toString also prints.
         */
        public String value() {
            return oid.toString();
        }

        @Override
        public boolean equals(Object o) {
            // Compares only the OID. A null argument fails instanceof and gives false.
            return o instanceof Identifier && oid.equals(((Identifier) o).oid);
        }

        @Override
        public int hashCode() {
            return oid.hashCode();
        }
    }
}

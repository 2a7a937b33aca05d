// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.auth;

/** The factory keyset of a secure element that is not personalized. */
public class GenesisPrivacyKeyset extends PrivacyKeyset {
    public GenesisPrivacyKeyset() {
        super(GENESIS, 0);
    }
}

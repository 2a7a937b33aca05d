// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.auth;

/** The keyset the server personalized the secure element with; the default of SessionParameters. */
public class PersonalizedPrivacyKeyset extends PrivacyKeyset {
    public PersonalizedPrivacyKeyset() {
        super(PERSONALIZED, 0);
    }
}

// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.domain.KeyNumber;

/** No privacy: authenticates with a key of the selected application. */
public class DisabledPrivacyKeyset extends PrivacyKeyset {
    public DisabledPrivacyKeyset(KeyNumber keyNumber) {
        super(DISABLED, keyNumber.ordinal());
    }
}

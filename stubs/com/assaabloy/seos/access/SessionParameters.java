// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.auth.PersonalizedPrivacyKeyset;
import com.assaabloy.seos.access.auth.PrivacyKeyset;

/**
 * The selection and the privacy keyset of a session. Unset, they are the administrative selection of the
 * global file and the personalized keyset.
 */
public final class SessionParameters {
    private final Select selection;
    private final PrivacyKeyset privacyKeyset;

    private SessionParameters(Select selection, PrivacyKeyset privacyKeyset) {
        this.selection = selection;
        this.privacyKeyset = privacyKeyset;
    }

    Select selection() {
        return selection;
    }

    PrivacyKeyset privacyKeyset() {
        return privacyKeyset;
    }

    public static class Builder {
        private Select selection = Select.ADMIN;
        private PrivacyKeyset privacyKeyset = new PersonalizedPrivacyKeyset();

        public Builder setSelection(Select selection) {
            this.selection = selection;
            return this;
        }

        public Builder setPrivacyKeyset(PrivacyKeyset privacyKeyset) {
            this.privacyKeyset = privacyKeyset;
            return this;
        }

        public SessionParameters build() {
            return new SessionParameters(selection, privacyKeyset);
        }
    }
}

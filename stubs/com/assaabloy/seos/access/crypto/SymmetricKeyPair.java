// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.crypto;

/** A session's encryption key and MAC key. */
public interface SymmetricKeyPair {
    SymmetricKey macKey();
}

// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.crypto;

/** A session's encryption key and MAC key. */
public final class SymmetricKeyPair {
    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;

    public SymmetricKeyPair(byte[] encryptionKey, byte[] macKey) {
        this.encryptionKey = new SymmetricKey(encryptionKey);
        this.macKey = new SymmetricKey(macKey);
    }

    public SymmetricKey macKey() {
        return macKey;
    }
}

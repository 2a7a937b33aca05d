// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.apdu.ApduCommand;

/**
 * The keys a session authenticates with. This stand-in runs no key exchange: GENERAL AUTHENTICATE (87)
 * names the keyset kind (data 80 01 kind; P2 the key number) and the secure element grants or refuses it.
 */
public abstract class PrivacyKeyset {
    /** Factory keys of a secure element that no server has personalized yet. */
    public static final byte GENESIS = 0x00;
    /** The keys a server personalized the secure element with. */
    public static final byte PERSONALIZED = 0x01;
    /** No privacy: a key of the selected application. */
    public static final byte DISABLED = 0x02;

    private final byte kind;
    private final int keyNumber;

    PrivacyKeyset(byte kind, int keyNumber) {
        this.kind = kind;
        this.keyNumber = keyNumber;
    }

    public ApduCommand authenticationCommand() {
        return new ApduCommand(0x00, 0x87, 0x00, keyNumber, new byte[] {(byte) 0x80, 0x01, kind}, null);
    }
}

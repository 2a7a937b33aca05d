// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.io.IOException;

/** A command of the Seos applet: its APDU and how its response data reads. */
public abstract class Command<T> {
    private final ApduCommand apdu;

    Command(ApduCommand apdu) {
        this.apdu = apdu;
    }

    public ApduCommand apdu() {
        return apdu;
    }

    /** The value of non-empty response data. */
    public abstract T parse(byte[] responseData) throws IOException;
}

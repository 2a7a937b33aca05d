// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Oid;

/** What a session selects on the secure element. */
public final class Select {
    /** The global file, for administration: the default of SessionParameters. */
    static final Select ADMIN = new Select(SeosApduFactory.adminSelectAdfCommand(new byte[0][]));

    private final ApduCommand command;

    private Select(ApduCommand command) {
        this.command = command;
    }

    /** The application (mobile key) with this OID. */
    public static Select extendedSelectAdf(Oid oid) {
        return new Select(SeosApduFactory.selectAdfCommand((byte) 0x01, new byte[][] {oid.tlvEncode()}));
    }

    /** The global file with no application. */
    public static Select selectEmptySeos() {
        return new Select(SeosApduFactory.selectGlobalAdfCommand());
    }

    ApduCommand command() {
        return command;
    }
}

// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.util;

public final class SeosConstants {
    /** The Seos applet's AID as registered under ISO/IEC 7816-5 (RID A000000440). */
    private static final byte[] SEOS_APPLET_AID = {
            (byte) 0xA0, 0x00, 0x00, 0x04, 0x40, 0x00, 0x01, 0x01, 0x00, 0x01};

    private SeosConstants() {
    }

    public static byte[] getSeosAppletAid() {
        return SEOS_APPLET_AID.clone();
    }
}

// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.domain.Oid;

import java.io.ByteArrayOutputStream;

/**
 * Builds the command APDUs of the Seos applet. The command set is this stand-in's own, agreed with the
 * software secure element (app.reflect.SecureElementTransport): interindustry commands keep their ISO
 * INS codes (SELECT A4, GET CHALLENGE 84, GENERAL AUTHENTICATE 86/87, GET RESPONSE C0, GET DATA CB,
 * PUT DATA DB); the applet's own commands use CLA 80.
 */
public final class SeosApduFactory {
    private static final int LE = 256;

    private SeosApduFactory() {
    }

    public static ApduCommand selectAidCommand(byte[] aid) {
        return new ApduCommand(0x00, 0xA4, 0x04, 0x00, aid, LE);
    }

    /** Selects the first application named (DER OIDs) that the secure element holds. */
    public static ApduCommand selectAdfCommand(byte appletFileId, byte[][] adfNames) {
        return new ApduCommand(0x80, 0xA5, 0x04, appletFileId, concat(adfNames), LE);
    }

    /** Selects the global file for administration, or the first application named. */
    public static ApduCommand adminSelectAdfCommand(byte[][] adfNames) {
        return new ApduCommand(0x80, 0xA5, 0x05, 0x00, concat(adfNames), LE);
    }

    /** Selects the global file, with no application. */
    public static ApduCommand selectGlobalAdfCommand() {
        return new ApduCommand(0x80, 0xA5, 0x06, 0x00, null, LE);
    }

    public static ApduCommand selectGlobalAdfWithResponseCommand(byte appletFileId) {
        return new ApduCommand(0x80, 0xA5, 0x07, appletFileId, null, LE);
    }

    /** P2 bit 0: with metadata; bit 1: inactive applications too. */
    public static ApduCommand listAdfCommand(boolean withMetadata, boolean all) {
        return new ApduCommand(0x80, 0xB0, 0x00, (withMetadata ? 1 : 0) | (all ? 2 : 0), null, LE);
    }

    public static ApduCommand getChallengeCommand(byte appletFileId, byte[] data) {
        return new ApduCommand(0x00, 0x84, 0x00, appletFileId, data.length == 0 ? null : data, LE);
    }

    public static ApduCommand akeCommand(byte appletFileId) {
        return new ApduCommand(0x00, 0x86, 0x00, appletFileId, null, LE);
    }

    public static ApduCommand generalAuthenticateEcc(byte appletFileId) {
        return new ApduCommand(0x00, 0x87, 0x00, appletFileId, null, LE);
    }

    public static ApduCommand generalAuthenticateEccTerminalMode(byte appletFileId) {
        return new ApduCommand(0x00, 0x87, 0x01, appletFileId, null, LE);
    }

    /** GET DATA; the data is a tag list (5C) or an extended header list (4D). */
    public static ApduCommand getDataCommand(byte[] data) {
        return new ApduCommand(0x00, 0xCB, 0x3F, 0xFF, data.length == 0 ? null : data, LE);
    }

    /** PUT DATA; the data is one Seos object. */
    public static ApduCommand putDataCommand() {
        return new ApduCommand(0x00, 0xDB, 0x3F, 0xFF, null, null);
    }

    public static ApduCommand amrCommand() {
        return new ApduCommand(0x80, 0xAC, 0x00, 0x00, null, LE);
    }

    public static ApduCommand removeApplicationCommand(Oid oid) {
        return new ApduCommand(0x80, 0xE4, 0x00, 0x00, oid.tlvEncode(), null);
    }

    public static ApduCommand activateAdfCommand(byte[] oid, boolean oneTime) {
        return new ApduCommand(0x80, 0x44, oneTime ? 0x01 : 0x00, 0x00, new Oid(oid).tlvEncode(), null);
    }

    public static ApduCommand activateGlobal() {
        return new ApduCommand(0x80, 0x44, 0x02, 0x00, null, null);
    }

    public static ApduCommand activateGlobalOneTime() {
        return new ApduCommand(0x80, 0x44, 0x03, 0x00, null, null);
    }

    public static ApduCommand deactivateAdfCommand(byte[] oid, boolean oneTime) {
        return new ApduCommand(0x80, 0x04, oneTime ? 0x01 : 0x00, 0x00, new Oid(oid).tlvEncode(), null);
    }

    public static ApduCommand deactivateGlobalCommand() {
        return new ApduCommand(0x80, 0x04, 0x02, 0x00, null, null);
    }

    public static ApduCommand clearFileSystemCommand() {
        return new ApduCommand(0x80, 0x0E, 0x00, 0x00, null, null);
    }

    public static ApduCommand initializeFileSystemCommand(byte[] data) {
        return new ApduCommand(0x80, 0x0E, 0x01, 0x00, data.length == 0 ? null : data, null);
    }

    /** GET RESPONSE for the bytes a 61xx status announced (xx = 00: 256 or more). */
    public static ApduCommand getResponseCommand(StatusWord status) {
        int le = status.sw2();
        return new ApduCommand(0x00, 0xC0, 0x00, 0x00, null, le == 0 ? 256 : le);
    }

    private static byte[] concat(byte[][] parts) {
        if (parts.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}

// Stand-in for the secure element device: part of the software secure element (SeosSession, SecureElementTransport, EncryptedPageStore, SessionEvents), written together with the Seos library stand-in in stubs/.
package app.reflect;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the secure element device: the Seos applet of the software secure element that SeosSession
 * runs. It keeps a global file (the Seos id C0 and the data objects the server stores) and one application
 * (ADF, a mobile key) per page, and answers the command set of the Seos library stand-in
 * (com.assaabloy.seos.access.apdu.SeosApduFactory). No key exchange, no secure messaging: authentication only
 * checks which keyset a session names.
 * <p>
 * Pages: page 0 holds the global objects as TLVs, zero-padded to 512 bytes; every other page one application
 * {@code 61 82 LL LL (06 OID, D0 external id, D1 readback URL, D2 state, D3 OTP counter, D4 OTP key ...)},
 * zero-padded to 32767 bytes.
 */
public class SecureElementTransport {

    static final int PAGE0_SIZE = 512;
    static final int PAGE_SIZE = 32767;

    private static final int SW_OK = 0x9000;
    private static final int SW_SECURE_MESSAGING_UNSUPPORTED = 0x6882;
    private static final int SW_SECURITY_STATUS = 0x6982;
    private static final int SW_CONDITIONS = 0x6985;
    private static final int SW_WRONG_DATA = 0x6A80;
    private static final int SW_NOT_FOUND = 0x6A82;
    private static final int SW_NO_MEMORY = 0x6A84;
    private static final int SW_WRONG_P1P2 = 0x6A86;
    private static final int SW_INS_UNSUPPORTED = 0x6D00;

    private static final int TAG_SEOS_ID = 0xC0;
    private static final int TAG_APPLICATION = 0x61;
    private static final int TAG_OID = 0x06;
    private static final int TAG_EXTERNAL_ID = 0xD0;
    private static final int TAG_READBACK_URL = 0xD1;
    private static final int TAG_STATE = 0xD2;
    private static final int TAG_OTP_COUNTER = 0xD3;
    private static final int TAG_OTP_KEY = 0xD4;
    private static final int TAG_OTP_VALUE = 0xD5;

    private static final byte KEYSET_GENESIS = 0x00;
    private static final byte KEYSET_PERSONALIZED = 0x01;
    private static final byte KEYSET_DISABLED = 0x02;

    private static final int MAX_RESPONSE = 256;

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, byte[]> global = new LinkedHashMap<>();
    private final List<Application> applications = new ArrayList<>();

    private boolean fileSelected;
    private Application selected;
    private boolean authenticated;
    private byte[] pending;
    private int pendingOffset;

    private static final class Application {
        final Oid oid;
        final Map<Integer, byte[]> objects = new LinkedHashMap<>();

        Application(Oid oid) {
            this.oid = oid;
        }
    }

    /** Loads the file system from the pages; no pages gives a new secure element with a fresh Seos id. */
    public void load(byte[][] pages) {
        global.clear();
        applications.clear();
        try {
            if (pages != null && pages.length > 0) {
                readObjects(pages[0], global);
                for (int i = 1; i < pages.length; i++) {
                    SeosObject page = new SeosInputStream(pages[i]).readObject();
                    if (page != null && page.seosTag().tag() == TAG_APPLICATION) {
                        Application app = toApplication(page.seosData());
                        if (app != null) {
                            applications.add(app);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("unreadable secure element page", e);
        }
        if (!global.containsKey(TAG_SEOS_ID)) {
            byte[] seosId = new byte[8];
            random.nextBytes(seosId);
            global.put(TAG_SEOS_ID, seosId);
        }
        resetSelection();
    }

    /** The file system as pages. */
    public byte[][] pages() {
        byte[][] pages = new byte[applications.size() + 1][];
        pages[0] = Arrays.copyOf(encode(global), PAGE0_SIZE);
        for (int i = 0; i < applications.size(); i++) {
            pages[i + 1] = Arrays.copyOf(encodeApplication(applications.get(i)), PAGE_SIZE);
        }
        return pages;
    }

    /** Erases every application and data object, the Seos id too. */
    public void erase() {
        global.clear();
        applications.clear();
        resetSelection();
    }

    /** SELECT of the applet: ends any selection and authentication; answers the FCI (6F (84 AID)). */
    public ApduResult selectApplet(byte p2) {
        resetSelection();
        byte[] aid = SeosConstants.getSeosAppletAid();
        byte[] dfName = new SeosObject(new SeosTag(0x84), aid).tlvEncode();
        return respond(new SeosObject(new SeosTag(0x6F), dfName).tlvEncode());
    }

    public ApduResult process(ApduCommand command) {
        byte[] header = command.getHeader();
        int ins = header[1] & 0xFF;
        int p1 = header[2] & 0xFF;
        byte[] data = command.getData() != null ? command.getData() : new byte[0];
        if (ins == 0xC0 && pending != null) {
            return nextChunk(command.getLe() != null ? command.getLe() : MAX_RESPONSE);
        }
        pending = null;
        if (command.usesSecureMessaging()) {
            return status(SW_SECURE_MESSAGING_UNSUPPORTED);
        }
        try {
            switch (ins) {
                case 0xA4:
                    return command.isSelectAid() && Arrays.equals(data, SeosConstants.getSeosAppletAid())
                            ? selectApplet(header[3]) : status(SW_NOT_FOUND);
                case 0xA5:
                    return selectFile(p1, data);
                case 0x87:
                    return authenticate(data);
                case 0xCB:
                    return authenticated ? getData(data) : status(SW_SECURITY_STATUS);
                case 0xDB:
                    return authenticated ? putData(data) : status(SW_SECURITY_STATUS);
                case 0xB0:
                    return authenticated ? listApplications(header[3]) : status(SW_SECURITY_STATUS);
                case 0xE4:
                    return authenticated ? removeApplication(data) : status(SW_SECURITY_STATUS);
                case 0xC0:
                    return status(SW_CONDITIONS);
                default:
                    return status(SW_INS_UNSUPPORTED);
            }
        } catch (IOException e) {
            return status(SW_WRONG_DATA);
        }
    }

    private ApduResult selectFile(int p1, byte[] data) throws IOException {
        resetSelection();
        Application app = null;
        if (p1 == 0x04 || (p1 == 0x05 && data.length > 0)) {
            app = find(data);
            if (app == null) {
                return status(SW_NOT_FOUND);
            }
        } else if (p1 != 0x05 && p1 != 0x06 && p1 != 0x07) {
            return status(SW_WRONG_P1P2);
        }
        fileSelected = true;
        selected = app;
        return respond(app != null ? app.oid.tlvEncode()
                : new SeosObject(new SeosTag(TAG_SEOS_ID), global.get(TAG_SEOS_ID)).tlvEncode());
    }

    /** Genesis keys only before personalization, the personalized keys only after, no privacy only in an application. */
    private ApduResult authenticate(byte[] data) {
        if (data.length != 3 || data[0] != (byte) 0x80 || data[1] != 0x01) {
            return status(SW_WRONG_DATA);
        }
        if (!fileSelected) {
            return status(SW_CONDITIONS);
        }
        boolean granted;
        switch (data[2]) {
            case KEYSET_GENESIS:
                granted = selected == null && !isPersonalized();
                break;
            case KEYSET_PERSONALIZED:
                granted = isPersonalized();
                break;
            case KEYSET_DISABLED:
                granted = selected != null;
                break;
            default:
                granted = false;
        }
        authenticated = granted;
        return status(granted ? SW_OK : SW_SECURITY_STATUS);
    }

    private ApduResult getData(byte[] data) throws IOException {
        if (data.length < 2 || data[0] != 0x5C) {
            return status(SW_WRONG_DATA);
        }
        Map<Integer, byte[]> file = selected != null ? selected.objects : global;
        FluentOutputStream out = new FluentOutputStream();
        int pos = 2;
        int end = Math.min(data.length, 2 + (data[1] & 0xFF));
        while (pos < end) {
            int tag = data[pos++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                int b;
                do {
                    b = data[pos++] & 0xFF;
                    tag = (tag << 8) | b;
                } while ((b & 0x80) != 0 && pos < end);
            }
            byte[] value = tag == TAG_OTP_VALUE && selected != null ? nextOtp(selected)
                    : tag == TAG_OTP_KEY ? null : file.get(tag);
            if (value != null) {
                out.write(new SeosObject(new SeosTag(tag), value).tlvEncode());
            }
        }
        return respond(out.toByteArray());
    }

    private ApduResult putData(byte[] data) throws IOException {
        SeosObject object = new SeosInputStream(data).readObject();
        if (object == null) {
            return status(SW_WRONG_DATA);
        }
        int tag = object.seosTag().tag();
        if (selected == null && tag == TAG_APPLICATION) {
            Application app = toApplication(object.seosData());
            if (app == null) {
                return status(SW_WRONG_DATA);
            }
            if (encodeApplication(app).length > PAGE_SIZE) {
                return status(SW_NO_MEMORY);
            }
            Application old = find(app.oid.tlvEncode());
            if (old != null) {
                applications.set(applications.indexOf(old), app);
            } else {
                applications.add(app);
            }
            return status(SW_OK);
        }
        Map<Integer, byte[]> file = selected != null ? selected.objects : global;
        if (tag == TAG_SEOS_ID || tag == TAG_OID) {
            return status(SW_SECURITY_STATUS);
        }
        byte[] previous = file.put(tag, object.seosData());
        int size = selected != null ? encodeApplication(selected).length : encode(global).length;
        if (size > (selected != null ? PAGE_SIZE : PAGE0_SIZE)) {
            if (previous != null) {
                file.put(tag, previous);
            } else {
                file.remove(tag);
            }
            return status(SW_NO_MEMORY);
        }
        return status(SW_OK);
    }

    /** P2 bit 0: with metadata; bit 1: inactive applications too. */
    private ApduResult listApplications(byte p2) {
        boolean withMetadata = (p2 & 1) != 0;
        boolean all = (p2 & 2) != 0;
        FluentOutputStream out = new FluentOutputStream();
        for (Application app : applications) {
            if (!all && !isActive(app)) {
                continue;
            }
            FluentOutputStream entry = new FluentOutputStream().write(app.oid.tlvEncode());
            if (withMetadata) {
                for (int tag : new int[] {TAG_EXTERNAL_ID, TAG_READBACK_URL, TAG_STATE}) {
                    byte[] value = app.objects.get(tag);
                    if (value != null) {
                        entry.write(new SeosObject(new SeosTag(tag), value).tlvEncode());
                    }
                }
            }
            out.write(new SeosObject(new SeosTag(TAG_APPLICATION), entry.toByteArray()).tlvEncode());
        }
        return respond(out.toByteArray());
    }

    private ApduResult removeApplication(byte[] data) throws IOException {
        Application app = find(data);
        if (app == null) {
            return status(SW_NOT_FOUND);
        }
        applications.remove(app);
        if (selected == app) {
            resetSelection();
        }
        return status(SW_OK);
    }

    /** HOTP (RFC 4226, 6 digits) over the application's OTP key and counter; the counter moves on. */
    private byte[] nextOtp(Application app) {
        byte[] key = app.objects.get(TAG_OTP_KEY);
        if (key == null) {
            return null;
        }
        byte[] stored = app.objects.get(TAG_OTP_COUNTER);
        long counter = 0;
        if (stored != null) {
            for (byte b : stored) {
                counter = (counter << 8) | (b & 0xFF);
            }
        }
        byte[] message = new byte[8];
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) (counter >> (8 * (7 - i)));
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(message);
            int offset = hash[hash.length - 1] & 0x0F;
            int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
                    | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
            byte[] next = new byte[8];
            for (int i = 7; i >= 0; i--) {
                next[i] = (byte) ((counter + 1) >> (8 * (7 - i)));
            }
            app.objects.put(TAG_OTP_COUNTER, next);
            return String.format("%06d", binary % 1000000).getBytes();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private boolean isPersonalized() {
        return !applications.isEmpty() || global.size() > 1;
    }

    private static boolean isActive(Application app) {
        byte[] state = app.objects.get(TAG_STATE);
        return state == null || (state.length > 0 && state[0] != 0);
    }

    /** The first application named by the OIDs in the data. */
    private Application find(byte[] oids) throws IOException {
        SeosInputStream in = new SeosInputStream(oids);
        for (SeosObject o = in.readObject(); o != null; o = in.readObject()) {
            for (Application app : applications) {
                if (app.oid.equals(o)) {
                    return app;
                }
            }
        }
        return null;
    }

    private static Application toApplication(byte[] payload) throws IOException {
        Map<Integer, byte[]> objects = new LinkedHashMap<>();
        readObjects(payload, objects);
        byte[] oid = objects.remove(TAG_OID);
        if (oid == null) {
            return null;
        }
        Application app = new Application(new Oid(oid));
        app.objects.putAll(objects);
        return app;
    }

    private static void readObjects(byte[] bytes, Map<Integer, byte[]> into) throws IOException {
        SeosInputStream in = new SeosInputStream(bytes);
        for (SeosObject o = in.readObject(); o != null; o = in.readObject()) {
            into.put(o.seosTag().tag(), o.seosData());
        }
    }

    private static byte[] encode(Map<Integer, byte[]> objects) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> e : objects.entrySet()) {
            byte[] tlv = new SeosObject(new SeosTag(e.getKey()), e.getValue()).tlvEncode();
            out.write(tlv, 0, tlv.length);
        }
        return out.toByteArray();
    }

    private static byte[] encodeApplication(Application app) {
        byte[] payload = new FluentOutputStream().write(app.oid.tlvEncode()).write(encode(app.objects)).toByteArray();
        return new FluentOutputStream().write((byte) TAG_APPLICATION).writeLength(payload.length, 2)
                .write(payload).toByteArray();
    }

    private void resetSelection() {
        fileSelected = false;
        selected = null;
        authenticated = false;
        pending = null;
    }

    private ApduResult respond(byte[] data) {
        if (data.length <= MAX_RESPONSE) {
            return withStatus(data, SW_OK);
        }
        pending = data;
        pendingOffset = 0;
        return nextChunk(MAX_RESPONSE);
    }

    private ApduResult nextChunk(int le) {
        int n = Math.min(le, pending.length - pendingOffset);
        byte[] chunk = Arrays.copyOfRange(pending, pendingOffset, pendingOffset + n);
        pendingOffset += n;
        int remaining = pending.length - pendingOffset;
        if (remaining == 0) {
            pending = null;
            return withStatus(chunk, SW_OK);
        }
        return withStatus(chunk, 0x6100 | (remaining >= 256 ? 0 : remaining));
    }

    private static ApduResult status(int sw) {
        return withStatus(new byte[0], sw);
    }

    private static ApduResult withStatus(byte[] data, int sw) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) (sw >> 8);
        out[data.length + 1] = (byte) sw;
        return new ApduResult(out);
    }
}

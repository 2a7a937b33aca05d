// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The applet commands a session executes. */
public final class Commands {
    /** Tags inside a listed application (61): its OID (06), external id (D0), readback URL (D1), state (D2). */
    private static final int TAG_APPLICATION = 0x61;
    private static final int TAG_EXTERNAL_ID = 0xD0;
    private static final int TAG_READBACK_URL = 0xD1;
    private static final int TAG_STATE = 0xD2;

    private Commands() {
    }

    /** GET DATA of one object; an object the secure element lacks gives no response data. */
    public static <T> Command<T> getSeosObject(final SeosObjects<T> object) {
        byte[] tag = object.tag().toBytes();
        byte[] tagList = new FluentOutputStream().write((byte) 0x5C).write((byte) tag.length).write(tag).toByteArray();
        return new Command<T>(SeosApduFactory.getDataCommand(tagList)) {
            @Override
            public T parse(byte[] responseData) throws IOException {
                SeosInputStream in = new SeosInputStream(responseData);
                for (SeosObject o = in.readObject(); o != null; o = in.readObject()) {
                    if (o.seosTag().equals(object.tag())) {
                        return object.read(o.seosData());
                    }
                }
                return null;
            }
        };
    }

    /** LIST ADF: the applications (mobile keys) with their metadata; inactive ones too when all is set. */
    public static Command<Map<Oid, Metadata>> listAdf(boolean withMetadata, boolean all) {
        return new Command<Map<Oid, Metadata>>(SeosApduFactory.listAdfCommand(withMetadata, all)) {
            @Override
            public Map<Oid, Metadata> parse(byte[] responseData) throws IOException {
                Map<Oid, Metadata> adfs = new LinkedHashMap<>();
                SeosInputStream in = new SeosInputStream(responseData);
                for (SeosObject app = in.readObject(); app != null; app = in.readObject()) {
                    if (app.seosTag().tag() != TAG_APPLICATION) {
                        continue;
                    }
                    Oid oid = null;
                    String externalId = null;
                    String readbackUrl = null;
                    boolean active = true;
                    SeosInputStream fields = new SeosInputStream(app.seosData());
                    for (SeosObject f = fields.readObject(); f != null; f = fields.readObject()) {
                        int tag = f.seosTag().tag();
                        if (f instanceof Oid) {
                            oid = (Oid) f;
                        } else if (tag == TAG_EXTERNAL_ID) {
                            externalId = new String(f.seosData(), StandardCharsets.UTF_8);
                        } else if (tag == TAG_READBACK_URL) {
                            readbackUrl = new String(f.seosData(), StandardCharsets.UTF_8);
                        } else if (tag == TAG_STATE) {
                            active = f.seosData().length > 0 && f.seosData()[0] != 0;
                        }
                    }
                    if (oid != null) {
                        adfs.put(oid, new Metadata(externalId, readbackUrl, active));
                    }
                }
                return adfs;
            }
        };
    }
}

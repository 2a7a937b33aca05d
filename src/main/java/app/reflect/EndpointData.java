/*
 * Reads the environment code and direct download URL out of the TLV bytes of the endpoint data
 * object, and compares instances by both values. Parsing failures collapse into UNKNOWN, which
 * carries code 0 and no URL.
 */
package app.reflect;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * The endpoint data object the server stores on the secure element at setup (tag DF21): the code of its
 * environment (tag 80, one byte) and the direct download URL (tag 81, UTF-8).
 */
public class EndpointData {

    public static final int DATA_OBJECT_ID = 0xDF21;
    public static final EndpointData UNKNOWN = new EndpointData(0, null);

    private static final int TAG_ENVIRONMENT = 0x80;
    private static final int TAG_DIRECT_DOWNLOAD_URL = 0x81;

    private final int environmentCode;
    private final String directDownloadUrl;

    public EndpointData(int environmentCode, String directDownloadUrl) {
        this.environmentCode = environmentCode;
        this.directDownloadUrl = directDownloadUrl;
    }

    public static EndpointData fromSeosData(byte[] seosData) {
        int environmentCode = 0;
        String directDownloadUrl = null;
        try {
            SeosInputStream in = new SeosInputStream(seosData);
            // Reads objects until readObject returns null; tags other than 80 and 81 are skipped,
            // and a repeated tag overwrites the earlier value.
            for (SeosObject o = in.readObject(); o != null; o = in.readObject()) {
                byte[] value = o.seosData();
                if (o.seosTag().tag() == TAG_ENVIRONMENT && value.length > 0) {
                    // Masking gives the unsigned code 0..255, e.g. byte 0x84 becomes 132; an empty
                    // tag 80 value leaves the code at 0.
                    environmentCode = value[0] & 0xFF;
                } else if (o.seosTag().tag() == TAG_DIRECT_DOWNLOAD_URL) {
                    directDownloadUrl = new String(value, StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            // Fields read before the failure are dropped, not returned.
            return UNKNOWN;
        }
        return new EndpointData(environmentCode, directDownloadUrl);
    }

    public int environmentCode() {
        return environmentCode;
    }

    public String directDownloadUrl() {
        return directDownloadUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EndpointData)) {
            return false;
        }
        EndpointData other = (EndpointData) o;
        // URLs are compared null-safely, so parsed data with code 0 and no URL equals UNKNOWN.
        return environmentCode == other.environmentCode && Objects.equals(directDownloadUrl, other.directDownloadUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(environmentCode, directDownloadUrl);
    }
}

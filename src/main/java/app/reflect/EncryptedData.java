package app.reflect;

import android.util.Base64;

/**
 * Encrypted bytes with the IV they were encrypted with and the alias of the key that encrypted them. In
 * preferences the bytes are kept as Base64 text.
 */
public class EncryptedData {

    /** The Base64 form of the text kept in preferences. */
    public enum Encoding {
        /** Base64 with line breaks. */
        LEGACY(Base64.DEFAULT),
        /** Base64 on one line. */
        CURRENT(Base64.NO_WRAP);

        /**
         * These android.util.Base64 flags are used both to encode and to decode.
         */
        private final int flags;

        Encoding(int flags) {
            this.flags = flags;
        }
    }

    private final byte[] data;
    private final byte[] iv;
    private final String alias;

    public EncryptedData(byte[] data, byte[] iv, String alias) {
        this.data = data;
        this.iv = iv;
        this.alias = alias;
    }

    /**
     * Null text gives null bytes. Data and IV may use different encodings.
     */
    public EncryptedData(String data, Encoding dataEncoding, String iv, Encoding ivEncoding, String alias) {
        this(decode(data, dataEncoding), decode(iv, ivEncoding), alias);
    }

    public EncryptedData(String data, Encoding dataEncoding, String iv, Encoding ivEncoding) {
        this(data, dataEncoding, iv, ivEncoding, null);
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getIv() {
        return iv;
    }

    public String getAlias() {
        return alias;
    }

    public String encodedData(Encoding encoding) {
        return encode(data, encoding);
    }

    public String encodedIv(Encoding encoding) {
        return encode(iv, encoding);
    }

    /**
     * This always uses LEGACY with line breaks; use encodedData for the one-line form.
     */
    public String data() {
        return encodedData(Encoding.LEGACY);
    }

    public String iv() {
        return encodedIv(Encoding.LEGACY);
    }

    private static byte[] decode(String text, Encoding encoding) {
        return text == null ? null : Base64.decode(text, encoding.flags);
    }

    private static String encode(byte[] bytes, Encoding encoding) {
        return bytes == null ? null : Base64.encodeToString(bytes, encoding.flags);
    }
}

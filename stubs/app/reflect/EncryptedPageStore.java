// Stand-in for the secure element device: part of the software secure element (SeosSession, SecureElementTransport, EncryptedPageStore, SessionEvents), written together with the Seos library stand-in in stubs/.
package app.reflect;

/**
 * Stand-in for the secure element device: the memory of the software secure element, one image a page,
 * kept encrypted (AES-CBC with ciphertext stealing) with the session's key source. Pages are read back in
 * clear for the vault.
 */
public class EncryptedPageStore {

    private final AbstractAesCbcCipher cipher;
    private byte[][] pages = new byte[0][];

    public EncryptedPageStore(AbstractAesCbcCipher cipher) {
        this.cipher = cipher;
    }

    /** Replaces the stored pages with these. */
    public void writePages(byte[][] clearPages) {
        byte[][] encrypted = new byte[clearPages.length][];
        for (int i = 0; i < clearPages.length; i++) {
            encrypted[i] = cipher.encrypt(clearPages[i]);
        }
        pages = encrypted;
    }

    public int pageCount() {
        return pages.length;
    }

    /** Copies the page in clear, from offset on, into dest (as much as fits). */
    public void readPage(short page, short offset, byte[] dest) {
        byte[] clear = cipher.decrypt(pages[page]);
        System.arraycopy(clear, offset, dest, 0, Math.min(dest.length, clear.length - offset));
    }
}

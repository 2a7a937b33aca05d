// Stand-in for the secure element device: part of the software secure element (SeosSession, SecureElementTransport, EncryptedPageStore, SessionEvents), written together with the Seos library stand-in in stubs/.
package app.reflect;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * Stand-in for the secure element device: the software secure element. A session loads the vault's pages
 * into the Seos applet (SecureElementTransport), which answers every APDU; the pages are kept in an
 * EncryptedPageStore under the given key source and written back there when the session ends.
 */
public class SeosSession {

    private final SecureElementTransport applet;
    private final AbstractAesCbcCipher keySource;
    private EncryptedPageStore pageStore;
    private SessionEvents events;
    private ApduResult response;
    private boolean active;

    public SeosSession(AbstractAesCbcCipher keySource) {
        this(new SecureElementTransport(), keySource);
    }

    public SeosSession(SecureElementTransport applet, AbstractAesCbcCipher keySource) {
        this.applet = applet;
        this.keySource = keySource;
    }

    public boolean isActive() {
        return active;
    }

    public void openSession(SessionEvents events, CredentialSnapshot snapshot) {
        this.events = events;
        applet.load(snapshot.getBlocks());
        pageStore = new EncryptedPageStore(keySource);
        pageStore.writePages(applet.pages());
        active = true;
        events.onSessionStarted(pageStore.pageCount());
    }

    public EncryptedPageStore getPageStore() {
        return pageStore;
    }

    /** Ends the session; the page store keeps the pages as they are now. */
    public void endSession() {
        pageStore.writePages(applet.pages());
        active = false;
        events.onSessionEnded(pageStore.pageCount());
    }

    public void selectApplet(byte p2) {
        response = applet.selectApplet(p2);
    }

    public ApduResult readResponse() {
        return response;
    }

    public ApduResult transmit(ApduCommand command) throws IOException {
        if (!active) {
            throw new IOException("no secure element session");
        }
        return applet.process(command);
    }

    /** Erases the secure element's content. */
    public void wipe() throws IOException {
        applet.erase();
        if (pageStore != null) {
            pageStore.writePages(new byte[0][]);
        }
    }
}

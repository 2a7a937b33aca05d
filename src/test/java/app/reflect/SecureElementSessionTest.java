/*
 * Exercises the software secure element end to end. personalize writes key and endpoint data
 * objects through a raw reader session, and MobileKeyLister and EndpointInfoReader read them back
 * through SeosSecureElementSession. Each test starts from an empty StateHolder vault, where the
 * connection keeps its pages, so a second connection on the same vault sees the same card. The
 * tests also check several other behaviors. Every read closes the connection afterwards, and a
 * held connection makes others wait and then fail as busy. Uninstall wipes keys and identity.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosConstants;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Listing keys and reading endpoint data through SeosSecureElementConnection and the software secure element,
 * the busy rule and the Genesis fallback.
 */
public class SecureElementSessionTest {

    private static final Oid KEY_OID = new Oid(HexUtils.toBytes("2B0601040181E4380101"));
    private static final byte[] AID = SeosConstants.getSeosAppletAid();

    private StateHolder vault;
    private SecureElementConnection connection;
    private SeosSecureElementSession session;
    /**
     * Settings proxy answering 0 for long-returning methods and null for everything else.
     */
    private final SettingsStore settings = (SettingsStore) Proxy.newProxyInstance(
            SettingsStore.class.getClassLoader(), new Class<?>[] {SettingsStore.class},
            (proxy, method, args) -> method.getReturnType() == long.class ? 0L : null);

    @Before
    public void setUp() {
        vault = new StateHolder();
        connection = newConnection(vault);
        // The no-op guard never stops an operation.
        session = new SeosSecureElementSession(connection, () -> { });
    }

    private static SecureElementConnection newConnection(CredentialRepository vault) {
        // Each connection gets a fresh transport and fresh session keys; only the vault is shared.
        return new SeosSecureElementConnection(new SeosSession(new SecureElementTransport(), new SessionKeys2()), vault);
    }

    private static byte[] tlv(int tag, byte[]... parts) {
        // Concatenates the parts and wraps them in one TLV under the tag. With no parts it yields
        // a tagged object with empty content, which emptyEndpointDataIsNotPersonalized uses.
        FluentOutputStream out = new FluentOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return new SeosObject(new SeosTag(tag), out.toByteArray()).tlvEncode();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Stores data objects on the card the way a server's commands do: a raw session, keyset named by kind. */
    private void personalize(int keyset, byte[]... objects) {
        // Keyset 0 selects the global ADF and any other keyset the administrative ADF. The keyset
        // byte is sent next, then each object is written with its own command, and every step must
        // answer NO_ERROR.
        ReaderSession raw = session.openReaderSession(AID, false);
        try {
            assertEquals(StatusWord.NO_ERROR, raw.process(keyset == 0
                    ? SeosApduFactory.selectGlobalAdfCommand() : SeosApduFactory.adminSelectAdfCommand(new byte[0][])).status());
            assertEquals(StatusWord.NO_ERROR, raw.process(new ApduCommand(0x00, 0x87, 0x00, 0x00,
                    new byte[] {(byte) 0x80, 0x01, (byte) keyset}, null)).status());
            for (byte[] object : objects) {
                assertEquals(StatusWord.NO_ERROR, raw.process(new ApduCommand(0x00, 0xDB, 0x3F, 0xFF, object, null)).status());
            }
        } finally {
            // Closed in finally, so a failing assert cannot leave the connection held and make
            // later calls busy.
            raw.close();
        }
    }

    private static byte[] key(Oid oid, String externalId, String readbackUrl, boolean active) {
        // A key object under tag 0x61 holds its OID, the external id (0xD0), the readback URL
        // (0xD1) and one active byte (0xD2, 1 or 0).
        return tlv(0x61, oid.tlvEncode(), tlv(0xD0, utf8(externalId)), tlv(0xD1, utf8(readbackUrl)),
                tlv(0xD2, new byte[] {(byte) (active ? 1 : 0)}));
    }

    private static byte[] endpointData(int environmentCode, String directDownloadUrl) {
        // Endpoint data holds one environment code byte under 0x80 and the download URL under
        // 0x81.
        return tlv(EndpointData.DATA_OBJECT_ID, tlv(0x80, new byte[] {(byte) environmentCode}),
                tlv(0x81, utf8(directDownloadUrl)));
    }

    @Test
    public void newSecureElementFallsBackToGenesisAndIsNotPersonalized() throws Exception {
        // the refused administrative session closes the connection, else the Genesis session is refused as busy
        EndpointInfo info = new EndpointInfoReader(session, settings, null).fetchEndpointInfo();

        assertFalse(info.isPersonalized());
        // The Seos id reads as 16 characters.
        assertEquals(16, info.getSeosId().length());
        // The reader closes the connection once it is done.
        assertFalse(connection.isConnectionOpen());
        // the Seos id is the card's own and survives the session
        assertEquals(info.getSeosId(), new EndpointInfoReader(session, settings, null).fetchEndpointInfo().getSeosId());
    }

    @Test
    public void listsKeysAndReadsEndpointDataOfAPersonalizedSecureElement() throws Exception {
        String seosId = new EndpointInfoReader(session, settings, null).fetchEndpointInfo().getSeosId();
        Oid inactive = new Oid(HexUtils.toBytes("2B0601040181E4380102"));
        personalize(0, endpointData(2, "https://download.example/app"),
                key(KEY_OID, "ext-1", "https://readback.example/1", true),
                key(inactive, "ext-2", "https://readback.example/2", false));

        // listAllKeys returns the keys in written order and includes the inactive one;
        // listActiveKeys drops it, leaving 1.
        List<MobileKey> all = new MobileKeyLister(session).listAllKeys();
        assertEquals(2, all.size());
        MobileKey first = all.get(0);
        assertEquals(KEY_OID, first.getIdentifier().oid());
        assertEquals("1.3.6.1.4.1.29240.1.1", first.getIdentifier().value());
        assertEquals("ext-1", first.getExternalId());
        assertEquals("https://readback.example/1", first.getReadbackURL());
        assertEquals(1, new MobileKeyLister(session).listActiveKeys().size());

        // The configured environment's code 2 matches the card's, so the read succeeds. The card
        // is personalized and keeps the Seos id it had before writing.
        Environment configured = environment(2);
        EndpointInfo info = new EndpointInfoReader(session, settings, configured).fetchEndpointInfo();
        assertTrue(info.isPersonalized());
        assertEquals(seosId, info.getSeosId());
        assertEquals("https://download.example/app", info.getDirectDownloadURL());
        assertFalse(connection.isConnectionOpen());
    }

    @Test
    public void emptyEndpointDataIsNotPersonalized() throws Exception {
        // An endpoint data object with no content does not count as personalized.
        personalize(0, tlv(EndpointData.DATA_OBJECT_ID));
        assertFalse(new EndpointInfoReader(session, settings, null).fetchEndpointInfo().isPersonalized());
    }

    @Test
    public void endpointEnvironmentMustAgreeWithTheConfiguredOne() throws Exception {
        personalize(0, endpointData(4, "https://download.example/app"));
        // code 4 defers to the configured environment
        assertEquals("https://env4.example", new EndpointInfoReader(session, settings, environment(4)).fetchEndpointInfo().getServer());
        // Neither a missing environment nor one with code 1 satisfies the card's code 4. Both fail
        // with ENDPOINT_ERROR and still leave the connection closed.
        for (Environment configured : new Environment[] {null, environment(1)}) {
            try {
                new EndpointInfoReader(session, settings, configured).fetchEndpointInfo();
                fail("code 4 needs the configured environment of code 4");
            } catch (ApiException e) {
                assertEquals(InternalErrorCode.ENDPOINT_ERROR, e.getErrorCode());
            }
            assertFalse(connection.isConnectionOpen());
        }
    }

    @Test
    public void busyConnectionIsRefusedAfterTheRetryWindow() throws Exception {
        ReaderSession held = session.openReaderSession(AID, false);
        // The held session keeps the connection busy while the lister tries. The assertion below
        // requires only that at least 80 ms pass before SDK_BUSY.
        session.setRetryPolicy(20, 100);
        long start = System.currentTimeMillis();
        try {
            new MobileKeyLister(session).listAllKeys();
            fail("the connection is held");
        } catch (ApiException e) {
            assertEquals(InternalErrorCode.SDK_BUSY, e.getErrorCode());
            assertTrue(System.currentTimeMillis() - start >= 80);
        }
        // Releasing the held session frees the connection, so the next read succeeds.
        held.close();
        assertFalse(new EndpointInfoReader(session, settings, null).fetchEndpointInfo().isPersonalized());
    }

    @Test
    public void closingCommitsThePagesToTheVaultAndTellsListeners() throws Exception {
        int[] changes = {0};
        // The listener counts the change notifications that arrive while personalize writes and
        // closes its session.
        connection.registerListener(() -> changes[0]++);
        personalize(0, key(KEY_OID, "ext-1", "https://readback.example/1", true));
        assertTrue(changes[0] > 0);
        byte[][] pages = vault.load().getBlocks();
        // Two pages, 512 and 32767 bytes long; the written key's 0x61 tag opens the second page.
        assertEquals(2, pages.length);
        assertEquals(512, pages[0].length);
        assertEquals(32767, pages[1].length);
        assertEquals(0x61, pages[1][0] & 0xFF);

        // a new secure element on the same vault holds the same key
        SeosSecureElementSession reloaded = new SeosSecureElementSession(newConnection(vault), () -> { });
        // A new connection on the same vault loads those pages, so the key is listed again.
        assertEquals(KEY_OID, new MobileKeyLister(reloaded).listAllKeys().get(0).getIdentifier().oid());
    }

    @Test
    public void closingAfterOpeningOnAnActiveSessionCommitsItsPages() {
        SeosSession active = new SeosSession(new SecureElementTransport(), new SessionKeys2());
        // The SeosSession is opened before the connection wraps it. Opening and closing the
        // connection still commits a 512-byte first page to the vault.
        active.openSession(SessionEvents.defaultEvent(), vault.load());
        SecureElementConnection opened = new SeosSecureElementConnection(active, vault);
        opened.open();
        opened.close();
        assertEquals(512, vault.load().getBlocks()[0].length);
    }

    @Test
    public void aSessionWhoseCloseFailsStillFreesTheConnection() {
        connection.open();
        // A proxy Session whose every method throws IllegalStateException.
        com.assaabloy.seos.access.Session failing = (com.assaabloy.seos.access.Session) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {com.assaabloy.seos.access.Session.class},
                (proxy, method, args) -> { throw new IllegalStateException(); });
        // The wrapper's close rethrows the failure but still releases the connection.
        assertThrows(IllegalStateException.class, () -> new SessionWrapper(connection, failing).close());
        assertFalse(connection.isConnectionOpen());
    }

    @Test
    public void uninstallErasesKeysAndIdentity() throws Exception {
        String seosId = new EndpointInfoReader(session, settings, null).fetchEndpointInfo().getSeosId();
        personalize(0, key(KEY_OID, "ext-1", "https://readback.example/1", true));

        // Uninstall returns OK. Afterwards the card reads as unpersonalized, with a new Seos id
        // and no download URL.
        assertSame(SecureElementConnection.UninstallResult.OK, session.uninstall(new AsynchronousUninstallParameters()));

        EndpointInfo info = new EndpointInfoReader(session, settings, null).fetchEndpointInfo();
        assertFalse(info.isPersonalized());
        assertNotEquals(seosId, info.getSeosId());
        assertNull(info.getDirectDownloadURL());
    }

    private static Environment environment(int code) {
        return new Environment() {
            @Override public String url() { return "https://env" + code + ".example"; }
            @Override public String host() { return "env" + code + ".example"; }
            @Override public String publicKey() { return null; }
            @Override public int code() { return code; }
        };
    }
}

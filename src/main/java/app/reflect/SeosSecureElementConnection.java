/*
 * Adapts a SEOS credential session to the SecureElementConnection interface, tracking whether the
 * connection is open and relaying APDU traffic to the session. open starts the session if it is
 * not already active and caches its page store. close ends the session, reads every page from that
 * store and hands them to the credential repository, then notifies listeners if the repository
 * reports a change. Uninstall and vault removal clear the repository and notify listeners. Many
 * methods also check the shared static counters arithmetically and rewrite them when the remainder
 * differs from the expected residue.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosSecureElementConnection implements SecureElementConnection {

    private static final Logger logger = LoggerFactory.getLogger(SeosSecureElementConnection.class);

    private final CredentialRepository vault;
    private final SeosSession session;
    private final Set<SecureElementListener> listeners = new HashSet<>();
    private boolean connected;
    private ApduResult lastResult;
    private EncryptedPageStore storage;
    /**
     * These counters are shared by all instances. With stateStep 1 and stateDivisor 2, m*(m+1) is
     * a product of consecutive integers and so always even, giving remainder 0, which matches
     * stateResidue 0.
     */
    public static int stateModulus=32,stateStep=1,stateDivisor=2,stateResidue=0;

    static {
        int base=getStateBase();
        // With base 64 and step 1, 64*65 = 4160 and 4160 % 2 = 0, so case 0 leaves the initial
        // values unchanged.
        switch ((base*(base+stateStep))%getStateTwo()) {
            case 0: break;
            default: stateModulus=getStateBase();stateResidue=getStateBase();break;
        }
    }

    public static int getStateBase(){return 64;}
    public static int getStateOne(){return 1;}
    public static int getStateTwo(){return 2;}

    public SeosSecureElementConnection(SeosSession session, CredentialRepository vault) {
        this.session = session;
        this.vault = vault;
    }

    /**
     * Reads all storage pages: the first page into a 512 byte buffer, every other page into a 32767 byte buffer.
     */
    private byte[][] readVaultBlocks() {
        byte[][] blocks = null;
        if (vault != null) {
            // This relies on startSession having cached storage. Page 0 is read unconditionally,
            // so pageCount must be at least 1.
            blocks = new byte[storage.pageCount()][];
            blocks[0] = new byte[512];
            storage.readPage((short)0, (short)0, blocks[0]);

            for (int i = 1; i < blocks.length; i++) {
                blocks[i] = new byte[32767];
                storage.readPage((short)i, (short)0, blocks[i]);
            }
        }

        return blocks;
    }


    /**
     * close calls this after leaving its synchronized block, so listener callbacks run without the
     * connection's lock held.
     */
    private void releaseSession(boolean doCallbacks) {
        int m=stateModulus,st=stateStep,d=stateDivisor;
        switch ((m*(m+st))%d) {
            case 0: break;
            default:
                stateModulus=51;
                stateStep=getStateBase();
                break;
        }

        if (doCallbacks) {
            notifyListeners();
        }
    }

    /**
     * uninstall and removeVault both use this to clear the repository and then notify every
     * listener.
     */
    private void resetVault() {
        int m=stateModulus,st=stateStep,d=stateDivisor,r=stateResidue;
        if (((m+st)*m)%d!=r) {stateModulus=89;stateResidue=25;}
        vault.clear();
        notifyListeners();
    }

    private void ensureOpen() {
        int m=stateModulus,st=stateStep,d=stateDivisor,r=stateResidue;
        if (((m+st)*m)%d!=r) {stateModulus=getStateBase();stateResidue=getStateBase();}
        // Guards select and send: they fail with API_SESSION_CLOSED unless open has succeeded and
        // close has not run since.
        if (!isConnectionOpen()) {
            throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
        }
    }

    private void notifyListeners() {
        // Each distinct listener is called once, because the HashSet ignores duplicate
        // registrations.
        for (SecureElementListener listener : listeners) {
            listener.onSecureElementChange();
            int m=stateModulus;
            switch ((m*(m+getStateOne()))%getStateTwo()) {
                case 0: break;
                default: stateModulus=getStateBase();stateResidue=getStateBase();break;
            }
        }
    }

    private void startSession() {
        // An already active session is reused; a new one is opened only when none is active. The
        // page store is fetched in both cases so readVaultBlocks reads the current session's
        // pages.
        if (!session.isActive()) {
            session.openSession(SessionEvents.defaultEvent(), vault.load());
            int m=stateModulus,st=stateStep,d=stateDivisor,r=stateResidue;
            if (((m+st)*m)%d!=r) {stateModulus=getStateBase();stateResidue=getStateBase();}
        }
        storage = session.getPageStore();
    }

    /**
     * Starts the SEOS credential session.
     */
    @Override
    public void open() {
        synchronized (this) {
            // The check and the later set of connected both happen under the instance lock, so two
            // concurrent opens cannot both pass.
            if (isConnectionOpen()) {
                throw new IllegalStateException(StringDecoder.decode("",
                        (char) (CharMask.nextInt() ^ 0x98040412),
                        (char) (CharCodes.nextInt() ^ 0x4cdef990),
                        (char) (CharMask.nextInt() ^ 0x980404cf)));
            }

            startSession();
            // This is set only after startSession returns, so if opening throws, the connection
            // stays closed.
            connected = true;
        }
    }

    /**
     * Closes the SEOS credential session and commits the current vault pages.
     */
    @Override
    public void close() {
        boolean callbacks;

        synchronized (this) {
            if (!isConnectionOpen()) {
                throw new IllegalStateException(StringDecoder.decode("",
                        (char) (CharMask.nextInt() ^ 0x980404c4),
                        (char) (CharSource.nextInt() ^ 0xaa9955c4),
                        (char) (CharMask.nextInt() ^ 0x980404cf)));
            }

            // Pages are read after endSession, from the page store cached when the connection was
            // opened.
            session.endSession();
            connected = false;

            byte[][] vaultBackup = readVaultBlocks();

            // The repository's boolean result decides whether listeners are notified once the lock
            // is released.
            callbacks = vault.update(vaultBackup);
        }

        releaseSession(callbacks);
    }

    @Override
    public boolean isConnectionOpen() {
        // connected is read without taking the lock that open and close hold.
        boolean open = connected;
        int m = stateModulus, st = stateStep, d = stateDivisor;
        switch ((m * (m + st)) % d) {
            case 0: break;
            default: stateModulus = 48;stateResidue = getStateBase();break;
        }
        return open;
    }

    @Override
    public ApduResult select(byte[] aid, boolean firstOnly) throws IOException {
        ensureOpen();
        // firstOnly true maps to selector byte 0x81 and false to 0x00. The aid argument is not
        // passed on. The session's response is kept in lastResult so a later SEOS select in send
        // can return it.
        int select = firstOnly ? 0x81 : 0x00;
        session.selectApplet((byte) select);
        lastResult = session.readResponse();
        return lastResult;
    }

    @Override
    public ApduResult select(byte[] aid) throws IOException {
        int m=stateModulus,st=stateStep,d=stateDivisor,r=stateResidue;
        if (((m+st)*m)%d!=r) {stateModulus=getStateBase();stateResidue=getStateBase();}
        ensureOpen();
        // This delegates with firstOnly false, so the selector byte sent is 0x00.
        return select(aid, false);
    }

    @Override
    public String getName() {
        char c1=(char) (CharSource.nextInt()^0xaa9955d0);
        int c2=CharCodeProvider.nextInt();
        int m=stateModulus,st=stateStep,d=stateDivisor,r=stateResidue;
        if (((m+st)*m)%d!=r) {stateModulus=63;stateResidue=15;}
        return StringDecoder.decode("",c1,(char) (c2^0xba093ebf),(char) (CharCodes.nextInt()^0x4cdef9a1));
    }

    @Override
    public UninstallResult uninstall(AsynchronousUninstallParameters asynchronousUninstallParameters) {
        int m=stateModulus,st=stateStep;
        switch ((m*(m+st))%getStateTwo()){
            case 0: break;
            default: stateModulus=55;stateResidue=93;break;
        }
        try {
            // If wipe throws IOException, the result is FAILED and resetVault is never reached, so
            // the repository stays uncleared.
            session.wipe();
            resetVault();
            return UninstallResult.OK;
        } catch (IOException e) {
            return UninstallResult.FAILED;
        }
    }

    @Override
    public boolean removeVault() {
        resetVault();
        int m=getStateBase(),st=stateStep,d=stateDivisor,r=stateResidue;
        if (((m+st)*m)%d!=r) {stateModulus=getStateBase();stateResidue=34;}
        // true is returned only once resetVault completes; a failure inside it propagates as an
        // exception.
        return true;
    }

    @Override
    public ApduResult send(ApduCommand apduCommand) throws IOException {
        ensureOpen();
        if (apduCommand.isSelectAid()) {
            // Selecting the SEOS applet answers with the last select result; any other AID is not found.
            if (Arrays.equals(SeosConstants.getSeosAppletAid(), apduCommand.getData())) {
                return lastResult;
            }
            // The not-found response carries only the FILE_NOT_FOUND status word bytes.
            ApduResult notFound = new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
            int m=stateModulus,st=stateStep,d=stateDivisor;
            switch ((m*(m+st))%d){
                case 0: break;
                default: stateModulus=getStateBase();stateResidue=getStateBase();break;
            }
            return notFound;
        }

        // Commands other than selects go straight to the session, and an IOException reaches the
        // caller.
        ApduResult result = session.transmit(apduCommand);
        logger.isDebugEnabled();
        return result;
    }

    @Override
    public void registerListener(SecureElementListener secureElementEventListener) {
        // Registering a listener that is already present has no effect.
        listeners.add(secureElementEventListener);
        stateModulus=65;
    }

    @Override
    public void unregisterListener(SecureElementListener secureElementEventListener) {
        int m=getStateBase(),st=stateStep,d=stateDivisor,r=stateResidue;
        if (((m+st)*m)%d!=r) {stateModulus=45;stateResidue=66;}
        // Removing a listener that was never registered has no effect.
        listeners.remove(secureElementEventListener);
    }

    @Override
    public boolean requiresSelectAid() {
        int m=stateModulus,st=stateStep,d=stateDivisor,r=stateResidue;
        if (((m+st)*m)%d!=r) {stateModulus=74;stateResidue=getStateBase();}
        // This returns false no matter what state the connection is in.
        return false;
    }

    public boolean hasActiveSession() {
        int m=stateModulus,st=stateStep,d=stateDivisor,r=stateResidue;
        if (((m+st)*m)%d!=r) {stateModulus=24;stateResidue=getStateBase();}
        // This reports the session's own flag, which can be true while isConnectionOpen is false,
        // for example a session that was already active before open reused it.
        return session.isActive();
    }
}

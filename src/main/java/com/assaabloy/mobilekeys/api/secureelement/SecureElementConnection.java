package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * A connection to a secure element: opened by one user at a time, it selects applets and carries APDUs.
 */
public interface SecureElementConnection {

    enum UninstallResult { OK, FAILED }

    void open();

    void close();

    /**
     * The javadoc states that APDUs are carried only over an open connection; check this before
     * calling select or send.
     */
    boolean isConnectionOpen();

    ApduResult select(byte[] aid, boolean firstOnly) throws IOException;

    ApduResult select(byte[] aid) throws IOException;

    ApduResult send(ApduCommand apduCommand) throws IOException;

    boolean requiresSelectAid();

    String getName();

    UninstallResult uninstall(AsynchronousUninstallParameters uninstallParameters);

    /**
     * Returns true when the vault was removed.
     */
    boolean removeVault();

    void registerListener(SecureElementListener listener);

    void unregisterListener(SecureElementListener listener);
}

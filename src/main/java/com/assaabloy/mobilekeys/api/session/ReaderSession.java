package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.Closeable;

/**
 * A raw APDU session with the secure element: each command is processed and answered until the session is closed.
 */
public interface ReaderSession extends Closeable {

    ApduResult process(ApduCommand command);

    boolean isSessionOpen();

    /**
     * Declared without IOException, so try-with-resources needs no catch.
     */
    @Override
    void close();
}

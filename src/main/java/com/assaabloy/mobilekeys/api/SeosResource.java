package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.Closeable;

/**
 * A source of reader commands: each command read is answered with one response written back.
 */
public interface SeosResource extends Closeable {

    void open() throws SeosResourceException;

    /**
     * @return the next command, or null when the reader has no more
     */
    ApduCommand read() throws SeosResourceException;

    void write(ApduResult response) throws SeosResourceException;

    /**
     * Declared without checked exceptions, so it can run in finally blocks and try-with-resources
     * without extra handling.
     */
    @Override
    void close();
}

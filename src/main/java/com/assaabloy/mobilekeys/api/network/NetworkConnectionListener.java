/*
 * Callbacks for sessions with network readers, each given the reader's identifier string, which
 * ties the opened, info and closed calls of one reader together.
 */
package com.assaabloy.mobilekeys.api.network;

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;

/**
 * Told about the sessions with network readers.
 */
public interface NetworkConnectionListener {

    void onNetworkSessionOpened(String identifier);

    void onNetworkSessionClosed(String identifier);

    void onNetworkSessionInfo(String identifier, ReaderConnectionInfoType info);
}

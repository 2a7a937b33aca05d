package com.assaabloy.mobilekeys.api.network;

import android.net.Uri;

/**
 * Opens readers that are reached over the network.
 */
public interface NetworkReaderController {

    NetworkParameters networkConfiguration();

    /**
     * Opens the reader at {@code uri} in the background.
     */
    void openNetworkReader(Uri uri);

    /**
     * Opens the reader at {@code uri} and waits for the session to end.
     *
     * @return true if every command of the reader was answered
     */
    boolean openNetworkReaderSynchronous(Uri uri);
}

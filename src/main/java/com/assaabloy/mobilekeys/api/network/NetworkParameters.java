package com.assaabloy.mobilekeys.api.network;

/**
 * How the SDK connects to network readers.
 */
public class NetworkParameters {

    private final int connectTimeout;
    private final int readTimeout;

    public NetworkParameters() {
        // 10000 ms, that is ten seconds, each for the connection and for every read.
        this(10000, 10000);
    }

    /**
     * @param connectTimeout milliseconds to wait for the reader's connection
     * @param readTimeout    milliseconds to wait for the reader's next command
     */
    public NetworkParameters(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public int connectTimeout() {
        return connectTimeout;
    }

    public int readTimeout() {
        return readTimeout;
    }
}

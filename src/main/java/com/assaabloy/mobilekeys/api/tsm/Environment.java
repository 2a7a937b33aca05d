package com.assaabloy.mobilekeys.api.tsm;

/**
 * A server environment of the endpoint API: its base URL, and the host and public key the connection is pinned to.
 */
public interface Environment {

    /** The base URL of the endpoint API. */
    String url();

    /** The host name whose certificate is pinned. */
    String host();

    /** The pin of the host's public key, in OkHttp's form ({@code sha256/<base64>}). */
    String publicKey();

    /** The code of the environment as stored in the endpoint data. */
    int code();
}

// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.crypto;

/** An AES key. */
public interface SymmetricKey {
    /** AES-CMAC (16 bytes) of the data. */
    byte[] cmac(byte[] data);
}

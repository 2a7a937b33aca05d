// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.util;

/** Unchecked failure of a Seos operation. */
public class SeosException extends RuntimeException {
    public SeosException(String message) {
        super(message);
    }
}

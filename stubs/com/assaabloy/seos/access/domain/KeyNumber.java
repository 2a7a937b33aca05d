// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.domain;

/** The number of a key inside an application. */
public enum KeyNumber {
    KEY_0
}

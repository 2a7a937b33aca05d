// Stand-in for the maker's Seos library (com.assaabloy.seos.*), which can't be had: written from its callers in the SDK.
package com.assaabloy.seos.access.domain;

/** A data object read from the secure element. */
public class DataObject extends SeosObject {
    public DataObject(SeosTag tag, byte[] data) {
        super(tag, data);
    }
}

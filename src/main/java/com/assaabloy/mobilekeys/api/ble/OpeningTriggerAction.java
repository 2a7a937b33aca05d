/*
 * Immutable record of one opening: the reader's address and the opening type, printed as the type
 * followed by the address.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * One opening that a trigger started with a reader.
 */
public class OpeningTriggerAction {

    private final String readerAddress;
    private final OpeningType openingType;

    public OpeningTriggerAction(String readerAddress, OpeningType openingType) {
        this.readerAddress = readerAddress;
        this.openingType = openingType;
    }

    public String getReaderAddress() {
        return readerAddress;
    }

    @Override
    public String toString() {
        return openingType + " " + readerAddress;
    }
}

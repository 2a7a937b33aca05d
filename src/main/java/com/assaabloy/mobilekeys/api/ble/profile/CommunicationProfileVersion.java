/*
 * Maps the numeric profile code a reader advertises onto a version; 1 and 2 are known, every other
 * code, including 0 and negatives, becomes UNKNOWN.
 */
package com.assaabloy.mobilekeys.api.ble.profile;

/**
 * Version of a reader's BLE communication profile.
 */
public enum CommunicationProfileVersion {
    UNKNOWN,
    V1,
    V2;

    static CommunicationProfileVersion fromCode(int code) {
        switch (code) {
            case 1:
                return V1;
            case 2:
                return V2;
            default:
                return UNKNOWN;
        }
    }
}

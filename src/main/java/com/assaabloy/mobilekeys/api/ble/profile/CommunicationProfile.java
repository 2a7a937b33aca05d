package com.assaabloy.mobilekeys.api.ble.profile;

/**
 * The protocol a reader speaks over BLE, as it advertises it.
 */
public class CommunicationProfile {
    private final CommunicationProfileVersion version;

    public CommunicationProfile(int versionCode) {
        // Unknown version codes become UNKNOWN, so the version is never null.
        this.version = CommunicationProfileVersion.fromCode(versionCode);
    }

    public CommunicationProfileVersion getVersion() {
        return version;
    }
}

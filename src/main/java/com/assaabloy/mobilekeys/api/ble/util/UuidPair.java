package com.assaabloy.mobilekeys.api.ble.util;

import java.util.UUID;

/**
 * The GATT service of a reader type and the characteristic carrying its data.
 */
public class UuidPair {
    private final UUID serviceUuid;
    /**
     * No equals or hashCode, so two pairs with the same UUIDs are different map keys.
     */
    private final UUID characteristicUuid;

    public UuidPair(UUID serviceUuid, UUID characteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }
}

/*
 * Declares a behaviour-free group of read-only values (timings, counts, flags, identifiers, UUIDs
 * and byte arrays) that any implementation must supply in full. deviceName, localName,
 * serialNumber and name are the only nullable values, and openingTypes uses the OpeningType type
 * from the Mobile Keys BLE API.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.ble.OpeningType
import java.util.UUID

interface AdvertiseConfig {
    val scanDuration: Long
    val isAutoConnect: Boolean
    val deviceName: String?
    val serviceUuid: String
    val manufacturerIds: List<Int>
    val txPowerLevel: Int
    val isConnectable: Boolean
    val isBackground: Boolean
    val isLegacy: Boolean
    val isRepeating: Boolean
    val interval: Int
    val timeoutMillis: Int
    val priority: Int
    val retryCount: Int
    val advertiseMode: Int
    val connectionMode: Int
    /**
     * Being a Set, a repeated opening type is held only once.
     */
    val openingTypes: Set<OpeningType>
    val maxPayload: Int
    val rssiThreshold: Int
    val localName: String?
    val serialNumber: String?
    val keyId: String
    val appId: String
    val name: String?
    val ids: List<Int>
    val baseUuid: UUID
    val beaconUuid: UUID
    val isExtended: Boolean
    val hexKey: String
    val includeManufacturer: Boolean
    val manufacturerId: Int
    val manufacturerSeed: ByteArray
    val manufacturerKey: ByteArray
    val nonce: ByteArray
    val sequence: Int
    val counter: Int
    val flags: Int
    val deviceId: ByteArray
    val rssi: Int
    val salt: ByteArray
    val mask: ByteArray
}

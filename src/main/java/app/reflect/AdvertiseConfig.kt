package app.reflect

import com.assaabloy.mobilekeys.api.ble.OpeningType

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
    val openingTypes: Set<OpeningType>
    val maxPayload: Int
    val rssiThreshold: Int
    val localName: String?
    val serialNumber: String?
    val keyId: String
    val appId: String
}

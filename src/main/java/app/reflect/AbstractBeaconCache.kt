/*
 * Keeps scanned devices in a synchronized map keyed by Bluetooth address, creating or refreshing
 * them from scan responses and pruning stale ones in a periodic sweep. upsertDevice and
 * removeExpired both keep connectedCount up to date and report device and connect changes to the
 * scan controller and the listener.
 */
package app.reflect

import java.util.Collections
import org.slf4j.LoggerFactory

abstract class AbstractBeaconCache<T : ReaderHandle>(
        private val settings: AdvertiseConfigHolder,
        contextProvider: BleContextProvider,
        private val listener: DeviceListener,
        private val scanController: NetworkHelper
) {

    private val logger = LoggerFactory.getLogger(AbstractBeaconCache::class.java)
    private val devices = Collections.synchronizedMap(mutableMapOf<String, T>())
    private val expirySweep = ExpiringPeripheralCache(devices,::removeExpired)
    private val expiryTask = DelayedTask(contextProvider, expirySweep, settings.scanCleanupInterval())
    private val vendorData = VendorDataStore(settings.defaultAdvertisementVendorData())
    /**
     * Number of stored devices whose context has the connect-requested flag set; it decides
     * whether onConnectsFound or onConnectsGone is called.
     */
    private var connectedCount = 0

    private fun startExpiryTask() {
        expiryTask.scheduleDefault()
    }

    private fun sortDevices(): List<T> {
        return devices.values.sortedWith(DeviceComparator())
    }

    fun getDevices(): List<T> {
        return sortDevices()
    }

    open fun stopScanning() {
        expiryTask.cancel()
    }

    open fun restartScanning() {
        expiryTask.cancel()
        startExpiryTask()
    }

    open fun clear() {
        devices.clear()
        connectedCount = 0
    }

    /**
     * Finds a device by Bluetooth MAC address.
     * @param address of the receiver requested
     * @return matching device or `null`
     */
    fun findByAddress(address: String): T? {
        // Linear scan comparing addresses without regard to case, while the map key itself is the
        // address exactly as the scan response reported it.
        for (device in devices.values) {
            if (device.address().equals(address, ignoreCase = true)) {
                return device
            }
        }
        return null
    }

    /**
     * Creates or updates a reader instance based on scan response
     * @param scanRecord Advertisement packet scan response.
     */
    fun upsertDevice(scanRecord: ScanResponse): T {
        var wasEmpty = devices.isEmpty()
        var isNew = false
        val address = scanRecord.bluetoothDeviceAddress()
        val deviceContext = vendorData.createContext(scanRecord.vendorData())
        var receiver = devices[address]
        if (receiver == null) {
            receiver = createDevice(address, deviceContext)
            if (receiver.deviceContext().flags().isConnectRequested()) {
                connectedCount++
            }
            isNew = true
            devices.put(address, receiver)
        }
        // For an existing device, its stored context still holds the previous flag here, so it can
        // be compared with the new context: false to true adds one, true to false subtracts one.
        if (!isNew) {
            val wasConnected = receiver.deviceContext().flags().isConnectRequested()
            val connected = deviceContext.flags().isConnectRequested()
            if (wasConnected != connected) {
                if (connected) {
                    connectedCount++
                } else if (wasConnected) {
                    connectedCount--
                }
            }
        }
        // Must come after the flag comparison, since the old context is read from the receiver
        // before this call is given the new context.
        receiver.update(scanRecord, deviceContext, settings.rssiSensitivity())
        if (wasEmpty) {
            scanController.onDevicesFound()
        }
        // Runs on every upsert, not only when the count changes, so the controller hears one of
        // the two calls each time.
        if (connectedCount > 0) {
            scanController.onConnectsFound()
        } else {
            scanController.onConnectsGone()
        }
        val result = wrapDevice(receiver)
        if (isNew) {
            listener.onDeviceCreated(result)
        } else {
            listener.onDeviceUpdated(result)
        }
        return result
    }

    abstract fun createDevice(address: String, dc: DeviceContext): T
    abstract fun wrapDevice(d: T): T

    /**
     * Drops devices not seen within the scan timeout before [now].
     */
    fun removeExpired(now: Long) {
        val wasEmpty = devices.isEmpty()
        // With now 10000 and a timeout of 3000, devices last seen before 7000 are removed, and one
        // seen at exactly 7000 stays.
        val expiredTime = now - settings.scanTimeout()
        devices.entries.removeAll { entry ->
            if (expiredTime > entry.value.discoveryInfo().lastDiscoveredTime()) {
                if (entry.value.deviceContext().flags().isConnectRequested()) {
                    connectedCount--
                    if (connectedCount < 1) {
                        scanController.onConnectsGone()
                    }
                }
                listener.onDeviceExpired(wrapDevice(entry.value))
                true
            } else {
                false
            }
        }
        // Fires only when this sweep empties a map that had devices in it.
        if (devices.isEmpty() && !wasEmpty) {
            scanController.onAllDevicesGone()
        }
    }
}

package app.reflect

import android.annotation.TargetApi
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import android.os.ParcelUuid

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.util.AdvertisementErrorCodeUtils
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.mobilekeys.common.tools.StringUtils

import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

import org.slf4j.LoggerFactory

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class AdvertiserService(
    context: Context,
    bleContextProvider: BleContextProvider,
    config: AdvertiseConfig,
    configHolder: AdvertiseConfigHolder,
    callbacks: AdvertiserCallbacks,
) : BaseAdvertiserService(
    bleContexts = bleContextProvider,
    context = context,
    config = config,
    configHolder = configHolder,
    callbacks = callbacks
), ResultListener<Any> {

    companion object {
        private val logger = LoggerFactory.getLogger(AdvertiserService::class.java)

        /** Delay handed to [lifecycleHandler], in milliseconds (10 minutes). */
        private val advertiseTimeoutMillis = TimeUnit.MINUTES.toMillis(10)

    }

    private var advertiser: BluetoothLeAdvertiser? = null
    private var extendedCallbacks = emptyList<AdvertiseCallback>()
    private var legacyCallbacks = emptyList<AdvertiseCallback>()
    private val lifecycleHandler: DelayedTask<Any>

    init {
        if (Build.VERSION.SDK_INT < 21) {
            throw RuntimeException(
                StringDecoder.decodeWithTwoKeys(
                    "",
                    (StringSeedProvider.seed() xor 0xaa995584.toInt()).toChar(),
                    (StringShiftProvider.shift() xor 0x980404c0.toInt()).toChar()
                )
            )
        }
        lifecycleHandler = DelayedTask(bleContextProvider, this, advertiseTimeoutMillis)
    }

    private fun getAdvertiser(): BluetoothLeAdvertiser? {
        if (advertiser != null) return advertiser
        val manager = bluetoothManager
        val adapter = manager.adapter
        val ad = adapter.bluetoothLeAdvertiser
        check(ad != null) {
            StringDecoder.decodeWithThreeKeys(
                "",
                (StringSeedProvider.seed() xor 0xaa995517.toInt()).toChar(),
                (StringMaskProvider.mask() xor 0xba093e2e.toInt()).toChar(),
                (StringSaltProvider.salt() xor 0x4cdef9a4).toChar()
            )
        }
        advertiser = ad
        return advertiser
    }

    /**
     * Start legacy BLE advertising using the current configuration.
     *
     * This method launches one [AdvertiseCallback] per advertised service UUID and
     * stores them in [legacyCallbacks]. If a device name is specified the Bluetooth
     * adapter name is updated accordingly.
     */
    private fun startLegacyAdvertising() {
        val config = config
        val name = config.name

        if (!name.isNullOrEmpty()) {
            val manager = bluetoothManager
            val adapter = manager.adapter
            adapter.name = name
        }

        legacyCallbacks = config.ids.map { id ->
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(config.advertiseMode)
                .setConnectable(true)
                .setTxPowerLevel(config.txPowerLevel)
                .build()

            val uuid = AdvertiseUtils.buildUuid(config.baseUuid, id)

            var dataBuilder = AdvertiseData.Builder()
                .setIncludeDeviceName(!StringUtils.isEmpty(name))
                .setIncludeTxPowerLevel(true)
                .addServiceUuid(ParcelUuid(uuid))

            val callback = LegacyAdvertiseCallback()

            if (config.includeManufacturer) {
                val data = AdvertiseUtils.encryptData(config.manufacturerSeed, config.manufacturerKey)

                logger.debug("Advertiser uuid: $uuid advertiser data: ${HexUtils.toHex(data)}")
                dataBuilder = dataBuilder.addManufacturerData(config.manufacturerId, data)
                val advertiseData = dataBuilder.build()
                getAdvertiser()!!.startAdvertising(settings, advertiseData, callback)
            } else {
                val advertiseData = dataBuilder.build()

                val byteArray = AdvertiseUtils.encryptManufacturer(
                    seed = config.manufacturerSeed,
                    key = config.manufacturerKey,
                    nonce = config.nonce,
                    sequence = config.sequence,
                    counter = config.counter,
                    flags = config.flags,
                    deviceId = config.deviceId,
                    includeManufacturer = config.includeManufacturer,
                    rssi = config.rssi,
                    salt = config.salt,
                    mask = config.mask,
                )


                logger.debug("Advertiser uuid: $uuid encrypted manufacturer data: ${HexUtils.toHex(byteArray)}")

                val scanResponse = AdvertiseData.Builder()
                    .addManufacturerData(this.config.manufacturerId, byteArray)
                    .build()

                getAdvertiser()!!.startAdvertising(settings, advertiseData, scanResponse, callback)
            }

            callback
        }
    }

    /**
     * Stop any legacy BLE advertising callbacks that are currently active.
     */
    private fun stopLegacyAdvertising() {
        legacyCallbacks.forEach {
            getAdvertiser()?.stopAdvertising(it)
        }
        stopAdvertisingBase()
    }

    /**
     * Start non-connectable advertising with the payload of [buildAdvertiseData],
     * one [ExtendedAdvertiseCallback] per configured id. The adapter name is set
     * from the configuration.
     */
    private fun startExtendedAdvertising() {
        val config = config
        val manager = bluetoothManager
        val adapter = manager.adapter
        adapter.name = config.name

        extendedCallbacks = config.ids.map { id ->
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(config.advertiseMode)
                .setConnectable(false)
                .setTimeout(60000)
                .setTxPowerLevel(config.txPowerLevel)
                .build()

            val data = buildAdvertiseData(config, id)

            val callback = ExtendedAdvertiseCallback()
            getAdvertiser()!!.startAdvertising(settings, data, callback)
            callback
        }
    }


    /**
     * Manufacturer data for company id 0x4C: the bytes 0x02 0x15, the 16 bytes of the
     * UUID built for [id], the first four bytes of [AdvertiseConfig.hexKey] and 0xB5.
     */
    private fun buildAdvertiseData(config: AdvertiseConfig, id: Int): AdvertiseData {
        val output = ByteBuffer.allocate(23)
        output.put(2)
        output.put(21)
        output.put(AdvertiseUtils.buildUuidFromId(config.beaconUuid, id).uuidToBytes())
        val hexKey = HexUtils.toBytes(config.hexKey)

        hexKey.take(4).forEach {
            output.put(it)
        }

        output.put(0xB5.toByte())

        return AdvertiseData.Builder()
            .addManufacturerData(0x4C, output.array())
            .build()
    }

    /**
     * Stop any previously started extended advertising callbacks.
     */
    private fun stopExtendedAdvertising() {
        extendedCallbacks.forEach {
            getAdvertiser()?.stopAdvertising(it)
        }
        stopExtendedBase()
    }

    /**
     * Cancel the pending [lifecycleHandler] task and stop all advertising.
     */
    override fun stop(): Boolean {
        lifecycleHandler.cancel()
        stopLegacyAdvertising()
        stopExtendedAdvertising()
        return true
    }

    /**
     * Schedule [lifecycleHandler] and start the legacy advertising; the extended
     * advertising is started as well when [AdvertiseConfig.isExtended] is set.
     */
    override fun start(): Boolean {
        lifecycleHandler.scheduleDefault()
        startLegacyAdvertising()
        if (config.isExtended) {
            startExtendedAdvertising()
        }
        return true
    }

    /**
     * Determine whether BLE is enabled, as reported by [BleSupportHelper].
     */
    override fun isBluetoothEnabled(): Boolean {
        val context = bluetoothManagerContext
        return BleSupportHelper.isBleEnabled(context, true)
    }

    /**
     * Refresh the advertising state while advertising runs.
     */
    override fun onResult(state: Any?) {
        if (isAdvertising) refresh()
    }

    /**
     * [AdvertiseCallback] implementation that forwards legacy advertising events.
     */
    inner class LegacyAdvertiseCallback : AdvertiseCallback() {
        /**
         * Notifies the service that advertising for one of the service UUIDs has started.
         */
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            onLegacyStarted()
            logger.info("BLE advertising started")
        }

        /**
         * Called when advertising for a specific UUID fails to start. The error message
         * is looked up via [AdvertisementErrorCodeUtils].
         */
        override fun onStartFailure(errorCode: Int) {
            logger.warn("Failed to start advertising: ${AdvertisementErrorCodeUtils.asString(errorCode)}")
            onLegacyFailed()
        }
    }



    /**
     * [AdvertiseCallback] implementation for the advertising started by
     * [startExtendedAdvertising]. Each instance belongs to one configured id.
     */
    inner class ExtendedAdvertiseCallback : AdvertiseCallback() {
        /**
         * Notifies the service that advertising for one of the ids has started.
         */
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            onExtendedStarted()
            logger.info("Extended BLE advertising started")
        }

        /**
         * Called when advertising for one id fails to start. The error message
         * is looked up via [AdvertisementErrorCodeUtils].
         */
        override fun onStartFailure(errorCode: Int) {
            logger.warn("Failed to start extended advertising: ${AdvertisementErrorCodeUtils.asString(errorCode)}")
            onExtendedFailed()
        }

    }
}

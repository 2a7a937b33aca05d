/*
 * Drives the peripheral advertiser built by ConnectionFactory and keeps a running flag beside the
 * advertiser's own isAdvertising state. prepare must come before start; without advertising
 * settings, no advertiser is made, start and resume do nothing, and stop only clears the flag. The
 * running flag holds what start returned and drops on stop or on a failure callback; resume
 * restarts advertising only while it is set. stopWith runs on the scan session's executor, so the
 * advertiser is stopped and dropped there before onStopped is called.
 */
package app.reflect

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import org.slf4j.LoggerFactory

/**
 * The peripheral (advertising) side. [prepare] creates the advertiser, [start] sets the advertising going, [stop]
 * stops the advertising and [stopWith] ends it all.
 */
class BleOpeningController2(
        private val scanSession: ScanSession,
        bleChannel: BleChannel,
        flagConfig: FlagConfig,
        private val readerChannel: ReaderChannel,
        private val valueHolder: PropertyReceiver.ValueHolder
) : AdvertiserCallbacks {

    private val logger = LoggerFactory.getLogger(BleOpeningController2::class.java)
    private var bleSession: BaseAdvertiserService? = null
    private var running = false

    /** Creates the advertiser from the configuration's advertising settings, when it has them. */
    fun prepare(context: Context, configuration: ScanConfiguration) {
        val advertiseConfig = configuration.advertiseConfig() ?: return
        bleSession = ConnectionFactory.create(context, scanSession, advertiseConfig, configuration, this)
    }

    /** Sets the advertising going. */
    fun start() {
        bleSession?.let {
            // Holds the advertiser's own answer, so a start that returns false leaves resume doing
            // nothing until start succeeds.
            running = it.start()
        }
    }

    fun stop() {
        bleSession?.stop()
        running = false
    }

    fun resume() {
        if (running) {
            bleSession?.refresh()
        }
    }

    fun stopWith(onStopped: () -> Unit) {
        scanSession.execute(Runnable {
            stop()
            bleSession = null
            onStopped()
        })
    }

    fun isRunning(): Boolean = running

    /**
     * True from prepare with advertising settings until stopWith, whether or not advertising is
     * actually running.
     */
    fun isConnected(): Boolean = bleSession != null

    fun isActive(): Boolean = bleSession?.isAdvertising ?: false

    override fun onAdvertisingStarted() {
        logger.debug("BLE advertising started")
    }

    override fun onAdvertisingFailed() {
        logger.warn("BLE advertising failed")
        running = false
    }

    override fun onAdvertisingStopped() {
        logger.debug("BLE advertising stopped")
    }

    companion object {
        @JvmStatic
        fun getBleSession(controller: BleOpeningController2): BaseAdvertiserService? = controller.bleSession

        @JvmStatic
        fun setBleSession(controller: BleOpeningController2, session: BaseAdvertiserService?) {
            controller.bleSession = session
        }
    }
}

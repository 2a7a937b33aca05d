package app.reflect

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.internal.DoOpenNetworkAction
import org.slf4j.LoggerFactory

/**
 * The central (scanning) side: scans for readers, keeps the readers in range in the root [OpeningTrigger]'s list,
 * and opens a reader over GATT when the trigger asks, carrying the reader's APDUs to the secure element.
 * [prepare] builds the scanner, the reader cache and the GATT connection, [start] sets the scanning going, and [stopWith]
 * ends it.
 */
class BleOpeningController(
        private val scanSession: ScanSession,
        private val networkHelper: NetworkHelper,
        private val modeScanner: ModeScanner,
        hceChannel: HceChannel,
        flagConfig: FlagConfig,
        private val readerChannel: ReaderChannel,
        private val valueHolder: PropertyReceiver.ValueHolder
) : ScanListener, DeviceListener, BleSessionListener {

    private val logger = LoggerFactory.getLogger(BleOpeningController::class.java)
    private var bleSession: AdvertiserCallbacks? = null
    private var scanner: BleScanner2? = null
    private var cache: ReaderCache? = null
    private var registry: GattConnection? = null
    private var trigger: OpeningTrigger? = null
    /**
     * Non-null while a reader session runs. open() checks it, so only one GATT session runs at a
     * time.
     */
    private var report: BleSessionReport? = null

    fun prepare(context: Context, configuration: ScanConfiguration) {
        // The scanner, cache and connection all report back to this controller.
        scanner = modeScanner.create(context, scanSession, this, configuration)
        cache = ReaderCache(configuration, scanSession, this, networkHelper)
        registry = GattConnection(context, scanSession, configuration, this)
        trigger = configuration.rootOpeningTrigger.also {
            // The trigger's callbacks are posted to scanSession, so sessions open on its thread.
            // The network action opens over BLE only when it asks for the fallback.
            it.attach(context, { reader, openingType -> scanSession.execute(Runnable { open(reader, openingType) }) },
                    DoOpenNetworkAction { reader, openingType, fallbackToBle ->
                        if (fallbackToBle) scanSession.execute(Runnable { open(reader, openingType) })
                    }, null)
        }
    }

    /** Sets the scanning going. */
    fun start() {
        // The receiver is registered before scanning resumes.
        scanner?.registerReceiver()
        scanner?.resumeScan()
        cache?.restartScanning()
    }

    fun resume() {
        scanner?.resumeScan()
    }

    fun isReady(): Boolean = scanner?.isEnabled ?: false

    /** Ends scanning and any reader session on the BLE thread, then runs [onStopped]. */
    fun stopWith(onStopped: () -> Unit) {
        scanSession.execute(Runnable {
            // Scanning stops first so no more readers arrive. Then the cache is emptied and the
            // connection closed, and last the trigger's list is cleared so it keeps no stale
            // readers.
            scanner?.shutdown()
            cache?.stopScanning()
            cache?.clear()
            registry?.close()
            trigger?.listReaders()?.clear()
            onStopped()
        })
    }

    /** Opens [reader] over GATT unless a session is already going (its report is open until it ends). */
    private fun open(reader: Reader, openingType: OpeningType) {
        // Nothing can be opened before prepare().
        val connection = registry ?: return
        if (report != null) {
            return
        }
        val sessionReport = BleSessionReport(OpeningTriggerAction(reader.address(), openingType))
        report = sessionReport
        // Starts with 20-byte fragments (the 23-byte default MTU less 3); onMtuRequested raises
        // this once the reader grants a larger MTU.
        val session = ApduFragmentSession(readerChannel.next(), GattConnection.DEFAULT_FRAGMENT_SIZE, sessionReport)
        // A failed connect ends the session and its report at once, freeing open() for the next
        // reader.
        if (!connection.connect(reader, session)) {
            session.close()
            sessionReport.onClose()
            report = null
        }
    }

    override fun onResponse(response: ScanResponse) {
        cache?.upsertDevice(response)
    }

    override fun onSuccess() {
        (scanner as? BleScannerBase)?.startScanning()
    }

    override fun onFailure() {
        logger.debug("BLE scanning stopped")
    }

    override fun onDeviceCreated(device: ReaderHandle) {
        // Takes each device the cache creates to be a Reader.
        trigger?.listReaders()?.add(device as Reader)
    }

    override fun onDeviceUpdated(device: ReaderHandle) {
    }

    override fun onDeviceExpired(device: ReaderHandle) {
        trigger?.listReaders()?.remove(device as Reader)
    }

    override fun onConnected(session: ReaderHandle?, retries: Int): Boolean {
        // Records the retries the connection needed.
        report?.onConnect(retries)
        return true
    }

    override fun onStateChanged(state: SessionState) {
    }

    override fun onDisconnectedClean(session: ReaderHandle?, state: SessionState) {
        endReport(state)
    }

    override fun onDisconnectedError(session: ReaderHandle?, state: SessionState) {
        endReport(state)
    }

    private fun endReport(state: SessionState) {
        // Both disconnect paths end the report and clear it, so the next open() can start.
        report?.let {
            it.onDisconnect(state)
            it.onClose()
        }
        report = null
    }

    /** The readers seen by the scanner. */
    private class ReaderCache(
            settings: ScanConfiguration,
            scheduler: BleContextProvider,
            listener: DeviceListener,
            networkHelper: NetworkHelper
    ) : AbstractBeaconCache<ScannedReader>(settings, scheduler, listener, networkHelper) {
        override fun createDevice(address: String, dc: DeviceContext): ScannedReader = ScannedReader(address, address, dc)

        override fun wrapDevice(d: ScannedReader): ScannedReader = d
    }

    /** The GATT connection to the reader being opened. */
    private class GattConnection(
            context: Context,
            scheduler: BleContextProvider,
            configuration: ScanConfiguration,
            callback: BleSessionListener
    ) : ReaderRegistry(context, scheduler, configuration.lockServiceCodeUuids(), callback,
            ConnectionConfig(BluetoothGatt.CONNECTION_PRIORITY_HIGH), ConnectionConfig.ReaderEventSource.ON_CONNECTED) {

        /** Hands the session the ATT payload of one packet: the MTU less the 3 bytes of the ATT header. */
        override fun onMtuRequested(mtu: Int) {
            (session as? ApduFragmentSession)?.setMaxFragmentSize(mtu - ATT_HEADER_SIZE)
        }

        /**
         * Passes the priority given in ConnectionConfig, CONNECTION_PRIORITY_HIGH here, straight
         * to the link.
         */
        override fun requestPriority(gatt: BluetoothGatt, priority: Int) {
            gatt.requestConnectionPriority(priority)
        }

        /**
         * autoConnect false connects now rather than waiting for the device; TRANSPORT_LE forces
         * LE on dual-mode devices.
         */
        override fun connectGatt(device: BluetoothDevice, callback: BleGattCallback): BluetoothGatt? =
                device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)

        /** Asks for the large MTU first; notifications are enabled once it is granted. */
        override fun onNotificationsReady(gatt: BluetoothGatt): Boolean = gatt.requestMtu(MTU_SIZE)

        companion object {
            // 23 is the default BLE ATT MTU; the ATT header is 3 bytes (opcode and handle),
            // leaving 20 for a fragment.
            private const val DEFAULT_MTU = 23
            private const val ATT_HEADER_SIZE = 3
            const val DEFAULT_FRAGMENT_SIZE = DEFAULT_MTU - ATT_HEADER_SIZE
        }
    }

    companion object {
        @JvmStatic
        fun getBleSession(controller: BleOpeningController): AdvertiserCallbacks? = controller.bleSession

        @JvmStatic
        fun setBleSession(controller: BleOpeningController, session: AdvertiserCallbacks?) {
            controller.bleSession = session
        }
    }
}

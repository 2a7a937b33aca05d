/*
 * Builds, starts and stops BLE central and peripheral opening controllers according to the
 * Bluetooth mode that the ScanConfiguration reports, and reacts to mode, network, connect and
 * screen events. Callers are expected to run applyCurrentMode first, which creates controllers in
 * setupControllers and then prepares them in prepareControllers; startMode registers this object
 * as the configuration listener and starts one controller, and release stops them. Both
 * controllers share one ValueHolder. In DUAL mode the peripheral controller is started and stopped
 * at runtime by screen state, NFC settings and connect events rather than by startMode.
 */
package app.reflect

import android.content.Context
import app.reflect.ModeEvents.ModeListener
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper
import java.util.concurrent.Semaphore

class PropertyReceiver(
    private val context: Context,
    private val configuration: ScanConfiguration,
    private val scanSession: ScanSession,
    private val keys: MobileKeys
) : NetworkHelper, ModeEvents.ModeListener, ScreenOnOffReceiver.ScreenOnOffListener {

    /**
     * One instance is handed to every controller this object creates, so both controllers see the
     * same listener slot.
     */
    private val valueHolder = ValueHolder()
    /**
     * Stays null until setupControllers runs with a peripheral mode; the companion setter can also
     * replace it.
     */
    private var peripheralController: BleOpeningController2? = null
    private var screenReceiver: ScreenOnOffReceiver? = null
    private var centralController: BleOpeningController? = null

    /**
     * The mode is read again on each call instead of being cached, so every check below uses
     * whatever the configuration reports at that moment.
     */
    private fun getBluetoothMode(): BluetoothMode {
        return configuration.bluetoothMode()
    }

    private fun attemptNfcWithScreenOff(): Boolean {
        return nfcParameters().attemptNfcWithScreenOff()
    }

    private fun attemptNfc(): Boolean {
        return nfcParameters().attemptNfcPredicate().attemptNfc()
    }

    /**
     * This goes through the global MobileKeysApi instance, not the injected keys.
     */
    fun nfcParameters(): NfcParameters {
        val instance: MobileKeysApi = MobileKeysApi.getInstance()
        val readerConnectionController: ReaderConnectionController = instance.getReaderConnectionController()
        val nfcParameters: NfcParameters = readerConnectionController.getNfcParameters()
        return nfcParameters
    }

    fun createPeripheral(scanSession: ScanSession, keys: MobileKeys): BleOpeningController2 {
        return BleOpeningController2(
            scanSession,
            BleChannel(),
            FlagConfig(false),
            ReaderChannel(keys, SessionChannel.DEFAULT_SESSION),
            valueHolder
        )
    }

    /**
     * Unlike createPeripheral, this passes this receiver itself, a ModeScanner and an HceChannel
     * to the controller.
     */
    fun createCentral(scanSession: ScanSession, keys: MobileKeys): BleOpeningController {
        return BleOpeningController(
            scanSession,
            this,
            ModeScanner(),
            HceChannel(),
            FlagConfig(false),
            ReaderChannel(keys, SessionChannel.DEFAULT_SESSION),
            valueHolder
        )
    }

    /**
     * The mode is read twice, so setup and prepare can act on different modes if the configuration
     * changes in between.
     */
    fun applyCurrentMode() {
        val currentMode = getBluetoothMode()
        setupControllers(currentMode)
        val currentModeAgain = getBluetoothMode()
        prepareControllers(currentModeAgain)
    }

    fun setupControllers(mode: BluetoothMode) {
        if (mode.central) {
            centralController = createCentral(scanSession, keys)
        }
        if (mode.peripheral) {
            peripheralController = createPeripheral(scanSession, keys)
            // This tests the configuration's mode, not the parameter. So when onModeChanged calls
            // setupControllers(PERIPHERAL) while the configuration reports DUAL, the screen
            // receiver is still registered.
            if (getBluetoothMode() == BluetoothMode.DUAL) {
                val receiver = ScreenOnOffReceiver(this, context)
                receiver.register()
                screenReceiver = receiver
            }
        }
    }

    fun prepareControllers(mode: BluetoothMode) {
        if (mode.central && centralController != null) {
            centralController!!.prepare(context, configuration)
        }
        // The peripheral is prepared here only in pure PERIPHERAL mode. In DUAL it is prepared
        // later, by onConnectsFound or onScreenOff.
        if (mode.peripheral && mode === BluetoothMode.PERIPHERAL && peripheralController != null) {
            peripheralController!!.prepare(context, configuration)
        }
    }

    fun restartMode() {
        val currentMode = getBluetoothMode()
        startMode(currentMode, true)
    }

    /**
     * At most one controller starts: the central one whenever mode.central is set, otherwise the
     * peripheral one. A null controller is skipped without error.
     */
    fun startMode(mode: BluetoothMode = getBluetoothMode(), listen: Boolean = true) {
        if (listen) {
            configuration.setListener(this)
        }
        if (mode.central) {
            centralController?.start()
        } else {
            peripheralController?.start()
        }
    }

    fun release(mode: BluetoothMode = getBluetoothMode(), listen: Boolean = true, onDone: (() -> Unit)? = null) {
        screenReceiver?.unRegister()
        if (listen) {
            configuration.clearListener()
        }
        // One permit per active role. For example, with both flags set there are 2 permits: each
        // stopping controller takes one, and its stopWith callback gives it back. A role whose
        // controller is null takes nothing, so the final acquire(permits) still succeeds.
        val permits = listOf(mode.peripheral, mode.central).count { it }
        val semaphore = Semaphore(permits)
        if (mode.central && centralController != null) {
            semaphore.acquire()
            centralController!!.stopWith { semaphore.release() }
        }
        if (mode.peripheral && peripheralController != null) {
            semaphore.acquire()
            peripheralController!!.stopWith { semaphore.release() }
        }
        if (onDone != null) {
            // Waits until every stopped controller has handed back its permit before reporting completion.
            executeAsync {
                semaphore.acquire(permits)
                // The completion callback is handed back to scanSession instead of running on the
                // waiting thread.
                scanSession.execute(Runnable { onDone() })
            }
        }
    }

    override fun onDevicesFound() {
    }

    override fun onAllDevicesGone() {
    }

    override fun onConnectsFound() {
        if (getBluetoothMode() == BluetoothMode.DUAL && peripheralController != null) {
            // Because && binds tighter than ||, the peripheral starts only while not running and
            // when NFC cannot be relied on. That means HCE is off, or attemptNfc is false, or the
            // screen is off while NFC is not attempted with the screen off.
            if (!peripheralController!!.isRunning() && (!NfcSupportHelper.isNfcHceEnabled(context) || !attemptNfc() || !attemptNfcWithScreenOff() && !isScreenOn(context))) {
                if (!peripheralController!!.isConnected()) {
                    peripheralController!!.prepare(context, configuration)
                }
                if (!peripheralController!!.isActive()) {
                    peripheralController!!.start()
                }
            }
        }
    }

    override fun onConnectsGone() {
        // Stopping is skipped when the peripheral is not running, so a repeated event is harmless.
        if (getBluetoothMode() == BluetoothMode.DUAL && peripheralController != null && peripheralController!!.isRunning()) {
            peripheralController!!.stop()
        }
    }

    override fun onNetworkChanged() {
        if (getBluetoothMode().central && centralController != null) {
            centralController!!.resume()
        }
        if (getBluetoothMode().peripheral && peripheralController != null) {
            // In DUAL the peripheral is stopped instead of resumed; onConnectsFound or onScreenOff
            // restarts it later.
            if (getBluetoothMode() == BluetoothMode.DUAL) {
                peripheralController!!.stop()
            } else {
                peripheralController!!.resume()
            }
        }
    }

    override fun onModeChanged(old: BluetoothMode, new: BluetoothMode) {
        // Identity comparison: an unchanged mode triggers no teardown.
        if (old === new) return

        // The peripheral role is added while the running central is left untouched. It starts only
        // later on scanSession, and only if HCE is off, BLE is on and the central is ready.
        if (old === BluetoothMode.CENTRAL && new === BluetoothMode.DUAL) {
            setupControllers(BluetoothMode.PERIPHERAL)
            scanSession.execute(Runnable {
                if (!NfcSupportHelper.isNfcHceEnabled(context) && BleSupportHelper.isBleEnabled(context) && centralController != null && centralController!!.isReady()) {
                    prepareControllers(BluetoothMode.PERIPHERAL)
                    startMode(BluetoothMode.PERIPHERAL, false)
                }
            })
        } else if (old === BluetoothMode.DUAL && new === BluetoothMode.CENTRAL) {
            // Only the peripheral is released. Passing false keeps this object registered as the
            // configuration listener.
            release(BluetoothMode.PERIPHERAL, false)
        } else {
            // Any other transition fully tears down the old mode, then rebuilds, prepares and
            // starts from the configuration's current mode.
            release(old)
            applyCurrentMode()
            restartMode()
        }
    }

    override fun onReset() {
    }

    override fun onScreenOff() {
        // The guard requires DUAL, both controllers present and the peripheral idle.
        if (getBluetoothMode() == BluetoothMode.DUAL && peripheralController != null && centralController != null && !peripheralController!!.isRunning()) {
            // The peripheral covers the screen-off case only when NFC is normally attempted but
            // not with the screen off.
            if (NfcSupportHelper.isNfcHceEnabled(context) && attemptNfc() && !attemptNfcWithScreenOff()) {
                if (centralController!!.isReady()) {
                    if (!peripheralController!!.isConnected()) {
                        peripheralController!!.prepare(context, configuration)
                    }
                    if (!peripheralController!!.isActive()) {
                        peripheralController!!.start()
                    }
                }
            }
        }
    }

    override fun onScreenOn() {
        if (getBluetoothMode() == BluetoothMode.DUAL && peripheralController != null) {
            // With the screen on and NFC usable, the peripheral is stopped so that NFC can take
            // over.
            if (NfcSupportHelper.isNfcHceEnabled(context) && attemptNfc()) {
                peripheralController!!.stop()
            }
        }
    }

    /**
     * A mutable listener slot, shared by reference between both controllers.
     */
    data class ValueHolder(var listener: ModeListener? = null)

    /**
     * These static accessors expose the private controller and receiver fields to Java callers. A
     * setter replaces the field without stopping or unregistering the previous object.
     */
    companion object {
        @JvmStatic
        fun getCentralController(receiver: PropertyReceiver): BleOpeningController? = receiver.centralController

        @JvmStatic
        fun setCentralController(receiver: PropertyReceiver, controller: BleOpeningController?) {
            receiver.centralController = controller
        }

        @JvmStatic
        fun getPeripheralController(receiver: PropertyReceiver): BleOpeningController2? = receiver.peripheralController

        @JvmStatic
        fun setPeripheralController(receiver: PropertyReceiver, controller: BleOpeningController2?) {
            receiver.peripheralController = controller
        }

        @JvmStatic
        fun getScreenReceiver(receiver: PropertyReceiver): ScreenOnOffReceiver? = receiver.screenReceiver

        @JvmStatic
        fun setScreenReceiver(receiver: PropertyReceiver, component: ScreenOnOffReceiver?) {
            receiver.screenReceiver = component
        }
    }
}

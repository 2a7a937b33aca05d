/*
 * Drives one Bluetooth LE GATT link to a reader through a fixed sequence: connect, discover
 * services, pick the reader type whose service the device exposes, subscribe to notifications on
 * that type's characteristic, then alternate between writing session data and waiting for replies.
 * Every step assigns `state`, and each assignment is forwarded to the session listener. A
 * ReaderGattCallback built with this instance as its listener is handed to the subclass's
 * connectGatt, and the GATT event methods here are the entry points for those events. The gatt,
 * session, connected reader and retry counter are shared by all steps, and close() resets them
 * together.
 */
package app.reflect

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.common.tools.HexUtils
import org.slf4j.LoggerFactory
import java.util.UUID

/**
 * uuidPairs maps a reader-type key to its service and characteristic UUIDs. eventSource decides
 * whether the configured connection priority is requested right after connectGatt returns or only
 * once the link reports connected.
 */
abstract class ReaderRegistry(
        val context: Context, 
        private val scheduler: BleContextProvider, 
        private val uuidPairs: Map<Int, UuidPair>, 
        private val callback: BleSessionListener, 
        val connectionConfig: ConnectionConfig, 
        private val eventSource: ConnectionConfig.ReaderEventSource) : GattEventListener
{
    // Set at the start of connect; cleared when connectGatt fails or by close().
    var session : BleDeviceCallbacks? = null
        private set
    // Set only after connectGatt returns a non-null gatt. isSameDevice compares against its
    // address, so device events that arrive while it is null are ignored.
    var connectedReader : ReaderHandle? = null
        private set
    private var gatt : BluetoothGatt? = null
    // Stays -1 until findServiceKey matches a service. serviceUuid and characteristicUuid throw
    // through `!!` if read before that, unless uuidPairs holds a -1 key.
    private var readerType : Int = -1
    // Filled in by enableNotifications; writeData throws if it is still null.
    private var writeCharacteristic : BluetoothGattCharacteristic? = null
    private var gattCallback : BleGattCallback? = null

    // connect decrements this before each attempt and retryConnect gives up at 0. Example:
    // starting at 3, the first connect leaves 2, and two disconnect retries leave 0, so the next
    // disconnect throws. A failed connectGatt or close() restores MAX_RETRIES.
    private var retries = MAX_RETRIES

    // Runs on every assignment, including repeats of the same value, so the listener sees each
    // step in order.
    var state = SessionState.CLOSED
        set(value) {
            field = value
            callback.onStateChanged(value)
        }
    
    // True while the session state is not final
    val isActive : Boolean get() = !state.isFinal
    
    private val logger = LoggerFactory.getLogger(ReaderRegistry::class.java)!!

    // Called from onMtuChanged with the negotiated MTU, before notifications are enabled.
    abstract fun onMtuRequested(mtu: Int)

    // Errors from any gatt other than the current one are dropped. After clearResources the state
    // passed to the listener is normally DISCONNECTING.
    override fun onGattError(gatt: BluetoothGatt, exception: ReaderException)
    {
        if (gatt == this.gatt) {
            val reader = this.connectedReader

            clearResources()

            callback.onDisconnectedError(reader, state)
        }
    }

    // Returns false without changing state if session.open refuses the reader, although the
    // session stays stored.
    fun connect(reader: ReaderHandle, session: BleDeviceCallbacks): Boolean
    {
        this.session = session
        if (session.open(reader)) {
            state = SessionState.CONNECTING
            val address: String = reader.address()
            val device = createDevice(context, address)
            val gattCallback = createGattCallback()
            this.gattCallback = gattCallback
            retries--
            val gatt = connectGatt(device, gattCallback)
            if (gatt != null) {
                this.gatt = gatt
                connectedReader = reader
                // ON_CONNECT requests priority here; ON_CONNECTED waits for onConnected.
                if (eventSource == ConnectionConfig.ReaderEventSource.ON_CONNECT) {
                    requestPriority(gatt, connectionConfig.connectionPriority)
                }
                return true
            }
            // No GATT connection: release the opened session so the next connect starts clean
            session.close()
            this.session = null
            this.retries = MAX_RETRIES
            state = SessionState.CLOSED
            return false
        }
        return false
    }

    abstract fun requestPriority(gatt: BluetoothGatt, priority: Int)

    abstract fun connectGatt(device: BluetoothDevice, callback: BleGattCallback): BluetoothGatt?


    fun clearResources()
    {
        // Only pauses 100 ms and requests a disconnect. The gatt, session and reader fields stay
        // set, since only close() clears them. Runtime failures and interruptions are swallowed.
        gatt?.let { gatt ->
            try {
                Thread.sleep(100)
                state = SessionState.DISCONNECTING
                gatt.disconnect()
            } catch (ignored: RuntimeException) {
            } catch (ignored: InterruptedException) {
            }
        }
    }

    // Returns false when no gatt is held or when the priority request or gatt.close throws. The
    // finally block still resets every field and closes the session, so a later connect starts
    // from CLOSED.
    fun close(): Boolean
    {
        return gatt?.let { gatt ->
            var result = true
            try {
                requestPriority(gatt, BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
                gatt.close()
            } catch (e: RuntimeException) {
                result = false
            } finally {
                this.gatt = null
                this.gattCallback = null
                
                this.connectedReader = null
                
                session?.close()
                this.session = null
                this.retries = MAX_RETRIES
                this.state = SessionState.CLOSED
            }
            result
        } ?: false
    }

    // Events from another device, or arriving after the state is final, are dropped. A disconnect
    // in a state that allows reconnecting retries; any other disconnect is reported and closed. A
    // connected report with a non-success status matches no branch.
    fun onConnectionStateChanged(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (isSameDevice(gatt)) {
            if (isActive) {
                when {

                    newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS -> onConnected(gatt)
                    newState == BluetoothProfile.STATE_DISCONNECTED && state.canReconnect() -> retryConnect(status)
                    newState == BluetoothProfile.STATE_DISCONNECTED -> onDisconnected(status)
                }
            }
        }
    }

    // findServiceKey throws when no known service exists, so DISCOVERED is reached only with
    // readerType set. When the subclass reports notifications already handled, enabling them here
    // is skipped.
    fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (isActive) {
            findServiceKey(gatt)
            state = SessionState.DISCOVERED
            if (!onNotificationsReady(gatt)) {
                enableNotifications(gatt)
            }
        }
    }

    abstract fun onNotificationsReady(gatt: BluetoothGatt): Boolean

    // Treated as a readiness signal: the next queued chunk is written, or the state moves to
    // RECEIVE.
    fun onServicesChanged(gatt: BluetoothGatt)
    {
        onReadyForSession(gatt)
    }

    // The status is not checked, so the flow always continues to subscribing.
    fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        onMtuRequested(mtu)
        state = SessionState.MTU_UPDATED
        enableNotifications(gatt)
    }

    // Each notification from the connected device is fed to the session, then onReadyForSession
    // decides whether a reply is sent or the link waits. Nothing happens without a session.
    fun onDataReceived(gatt: BluetoothGatt, data: ByteArray)
    {
        if (isSameDevice(gatt)) {
            session?.let { session ->
                session.prepare()
                session.write(data)
                onReadyForSession(gatt)
            }
        }
    }

    private fun createGattCallback(): BleGattCallback
    {
        return ReaderGattCallback(scheduler, this)
    }

    // Does nothing unless gatt, session and reader are all present. While attempts remain it fully
    // closes the session and gatt before reconnecting with the same reader and session, and
    // connect reopens the session. When attempts run out it sets DISCONNECTED, restores the
    // counter and throws, with MAX_RETRIES in the message.
    private fun retryConnect(status: Int)
    {
        val gatt = this.gatt
        val session = this.session
        if (gatt != null && session != null) {
            connectedReader?.let { reader -> 
                if (retries > 0) {
                    session.close()
                    gatt.disconnect()
                    gatt.close()
                    // retries is 1 only before the final attempt, so only that attempt waits 200
                    // ms.
                    if (retries == 1) {
                        // Last try, sleep for a while
                        try {
                            Thread.sleep(200)
                        } catch (ignored: InterruptedException) {
                        }

                    }
                    connect(reader, session)
                }
                else {
                    state = SessionState.DISCONNECTED
                    retries = MAX_RETRIES
                    throw ReaderException(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                            (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404d7.toInt()).toChar(),
                            (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ed4.toInt()).toChar(),
                            (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a2).toChar())
                            + MAX_RETRIES
                            + u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                            (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e07.toInt()).toChar(),
                            (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995509.toInt()).toChar(),
                            (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a4).toChar()), true)
                }
            }
        }
    }

    // TRANSMIT is set before the characteristic is checked. Throws if no characteristic was
    // resolved, or if the write cannot start, putting the data's hex in the message.
    private fun writeData(gatt: BluetoothGatt, data: ByteArray)
    {
        state = SessionState.TRANSMIT

        writeCharacteristic?.let { characteristic ->
            characteristic.value = data
            val started = gatt.writeCharacteristic(characteristic)
            if (!started) {
                throw ReaderException(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebc.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa9955b2.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a6).toChar())
                        + HexUtils.toHex(data), true)
            }
        } ?: throw ReaderException(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093eb6.toInt()).toChar(),
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebd.toInt()).toChar()), true)
    }

    // The listener receives the remaining attempt count before discovery is requested.
    private fun onConnected(gatt: BluetoothGatt)
    {
        state = SessionState.CONNECTED

        if (eventSource == ConnectionConfig.ReaderEventSource.ON_CONNECTED) {
            requestPriority(gatt, connectionConfig.connectionPriority)
        }
        
        callback.onConnected(this.connectedReader, retries)

        discoverServices(gatt)
    }

    // The listener is told before the state becomes DISCONNECTED, so it sees the state at the time
    // of the drop.
    private fun onDisconnected(status: Int)
    {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onDisconnectedClean(connectedReader, state)
        }
        else {
            callback.onDisconnectedError(connectedReader, state)
        }
        state = SessionState.DISCONNECTED
        close()
    }

    // DISCOVERING is set only if the platform accepts the request; otherwise this throws.
    private fun discoverServices(gatt: BluetoothGatt)
    {
        if (gatt.discoverServices()) {
            state = SessionState.DISCOVERING
        }
        else {
            throw ReaderException(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef911).toChar(),
                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef94b).toChar(),
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebd.toInt()).toChar()), true)
        }
    }

    // The first entry in the map's iteration order whose service the device has decides
    // readerType; if none matches, this throws.
    private fun findServiceKey(gatt: BluetoothGatt)
    {
        uuidPairs.entries
                .find { pair -> gatt.getService(pair.value.serviceUuid) != null }
                ?.let { readerType = it.key }
                ?: throw ReaderException(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e26.toInt()).toChar(),
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404ca.toInt()).toChar()))
    }

    @Throws(ReaderException::class)
    private fun enableNotifications(gatt: BluetoothGatt)
    {
        // A local copy is kept for the error message below.
        val characteristicUuid = characteristicUuid
        // The service is resolved through readerType, which findServiceKey set from a service the
        // device reported.
        val service = gatt.getService(serviceUuid)
        service.getCharacteristic(characteristicUuid)?.let { characteristic ->
            writeCharacteristic = characteristic

            // Outgoing chunks from writeData use write-without-response on this characteristic.
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            gatt.setCharacteristicNotification(characteristic, true)
            characteristic.getDescriptor(DESCRIPTOR_UUID).let { descriptor ->
                descriptor?.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

                // A missing descriptor is treated like a write that fails to start: both throw
                // with the descriptor UUID. SUBSCRIBING is set only when the write started.
                val result = descriptor != null && gatt.writeDescriptor(descriptor)
                if (result) {
                    state = SessionState.SUBSCRIBING
                }
                else {
                    throw ReaderException(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                            (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040423.toInt()).toChar(),
                            (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9ea).toChar(),
                            (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebd.toInt()).toChar())
                            + DESCRIPTOR_UUID.toString())
                }
            }

        } ?: throw ReaderException(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9fc).toChar(),
                (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995511.toInt()).toChar())
                + characteristicUuid, true)
    }

    // Shared by notifications and service changes: send the session's next chunk if it has one,
    // otherwise wait in RECEIVE.
    private fun onReadyForSession(gatt: BluetoothGatt)
    {
        session?.let { session ->
            if (session.hasData()) {
                writeData(gatt, session.nextData())
            }
            else {
                state = SessionState.RECEIVE
            }
        }
    }

    private val serviceUuid: UUID get() = uuidPairs[readerType]!!.serviceUuid
    private val characteristicUuid: UUID get() = uuidPairs[readerType]!!.characteristicUuid

    // Devices are matched by address only.
    private fun isSameDevice(gatt: BluetoothGatt) = gatt.device.address == connectedReader?.address()

    // The adapter comes from the application context's BluetoothManager, and the device is looked
    // up by address without scanning.
    private fun createDevice(context: Context, address: String): BluetoothDevice
    {
        val bm = context.applicationContext.getSystemService(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e0a.toInt()).toChar(),
                (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a6).toChar())) as BluetoothManager
        return bm.adapter.getRemoteDevice(address)
    }

    companion object
    {
        // 517 is the largest ATT MTU that can be requested on Android.
        const val MTU_SIZE = 517

        // Allows three connection attempts in total, as traced on the retries field.
        private const val MAX_RETRIES = 3

        private val DESCRIPTOR_UUID = UUID.fromString(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef934).toChar(),
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebe.toInt()).toChar()))
    }
}

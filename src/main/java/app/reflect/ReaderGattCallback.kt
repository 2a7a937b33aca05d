/*
 * Moves each GATT callback off the thread it arrives on and runs it on the BLE scheduler with no
 * delay, then passes it to ReaderRegistry. All forwarded work goes through forward, which turns a
 * GattException or ReaderException thrown by the registry into onGattError for that gatt.
 * Characteristic writes reach only the base class, and descriptor writes are reported as
 * onServicesChanged.
 */
package app.reflect

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

/**
 * Hands the GATT events of a reader session to its [ReaderRegistry] on the BLE thread. A failed status or a failed
 * step ends the session through [GattEventListener.onGattError].
 */
class ReaderGattCallback(
        private val scheduler: BleContextProvider,
        private val registry: ReaderRegistry) : BleGattCallback() {

    /**
     * Only GattException and ReaderException are caught. A GattException is rebuilt as a
     * ReaderException from its message, or an empty string if it has none, and any other exception
     * escapes the Runnable.
     */
    private fun forward(gatt: BluetoothGatt, event: () -> Unit) {
        scheduler.schedule(Runnable {
            try {
                event()
            } catch (e: GattException) {
                registry.onGattError(gatt, ReaderException(e.message ?: "", e.isRetry))
            } catch (e: ReaderException) {
                registry.onGattError(gatt, e)
            }
        }, 0L)
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Here super runs at once on the calling thread, before the hop. The other callbacks below
        // call super inside the scheduled block.
        super.onConnectionStateChange(gatt, status, newState)
        forward(gatt) { registry.onConnectionStateChanged(gatt, status, newState) }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        forward(gatt) {
            super.onServicesDiscovered(gatt, status)
            registry.onServicesDiscovered(gatt, status)
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        forward(gatt) {
            super.onMtuChanged(gatt, mtu, status)
            registry.onMtuChanged(gatt, mtu, status)
        }
    }

    /** Notifications are on: the session can start. */
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        forward(gatt) {
            super.onDescriptorWrite(gatt, descriptor, status)
            // The status is not checked here. Every descriptor write on this gatt leads to
            // onServicesChanged.
            registry.onServicesChanged(gatt)
        }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // The registry is not told about characteristic writes. Only the base class sees them, on
        // the BLE thread.
        forward(gatt) { super.onCharacteristicWrite(gatt, characteristic, status) }
    }

    @Deprecated("Deprecated in API 33")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // The value is read before scheduling, on the calling thread. A null value is dropped and
        // nothing is scheduled.
        val value = characteristic.value ?: return
        forward(gatt) { registry.onDataReceived(gatt, value) }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        // On API 33 and later the value arrives as an argument, so no read of the characteristic
        // is needed.
        forward(gatt) { registry.onDataReceived(gatt, value) }
    }
}

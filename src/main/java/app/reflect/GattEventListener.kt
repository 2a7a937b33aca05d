package app.reflect

import android.bluetooth.BluetoothGatt

/** Told when a GATT connection failed and the session must end. */
interface GattEventListener {
    /**
     * The exception gives why the session ends; gatt is the connection that failed.
     */
    fun onGattError(gatt: BluetoothGatt, exception: ReaderException)
}

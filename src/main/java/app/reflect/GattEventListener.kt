package app.reflect

import android.bluetooth.BluetoothGatt

/** Told when a GATT connection failed and the session must end. */
interface GattEventListener {
    fun onAttached(gatt: BluetoothGatt, exception: ReaderException)
}

/*
 * Holds at most one ModeListener and forwards reset and mode-change notifications to it.
 * setListener replaces any earlier listener, and the notify calls do nothing while none is set.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.ble.BluetoothMode

open class ModeEvents {
    private var listener: ModeListener? = null

    interface ModeListener {
        fun onReset()
        fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode)
    }

    fun setListener(listener: ModeListener) {
        this.listener = listener
    }

    fun clearListener() {
        listener = null
    }

    fun notifyReset() {
        listener?.onReset()
    }

    fun notifyModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode) {
        listener?.onModeChanged(oldMode, newMode)
    }
}

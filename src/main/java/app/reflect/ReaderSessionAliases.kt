package app.reflect

/** The listener of a reader GATT session, as ReaderRegistry names it. */
typealias ConnectionCallback = BleSessionListener

/** The data exchange carried over a reader GATT session, as ReaderRegistry names it. */
typealias ReaderSession = BleDeviceCallbacks

/** The GATT callback of a reader session, as ReaderRegistry names it. */
typealias GattCallback = BleGattCallback

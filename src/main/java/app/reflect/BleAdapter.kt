package app.reflect

/** The BLE worker thread as PropertyReceiver names it. */
typealias BleAdapter = ScanSession

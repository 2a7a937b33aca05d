package app.reflect

/** The key-timing event sender, as LazyKeyHandler names it. */
typealias BleCallback = BroadcastSender

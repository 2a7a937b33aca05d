package app.reflect

/** The advertising listener, as the advertiser classes name it. */
typealias AdvertiserCallbacks = BleListener

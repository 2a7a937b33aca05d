package app.reflect

/** Names under which the storage classes use the key-storage contract and its events. */
typealias KeyStorage = Keys
typealias KeyDataStorage = Keys
typealias CounterUpdate = CountDelta
typealias StoreCounterUpdate = PairDelta

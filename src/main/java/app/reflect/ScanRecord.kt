package app.reflect

/** One advertisement of a reader, as the beacon cache names it. */
typealias ScanRecord = ScanResponse

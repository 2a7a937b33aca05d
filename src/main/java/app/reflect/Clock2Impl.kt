package app.reflect

class Clock2Impl : Clock2 {
    override fun now(): Long {
        return Clock.now()
    }
}

/** The default clock of a [ReplayGuard]. */
typealias SystemClock = Clock2Impl

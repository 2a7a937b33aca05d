package app.reflect

/** Time source for [ReplayGuard]. */
interface Clock2 {
    fun now(): Long
}

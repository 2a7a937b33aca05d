package app.reflect

/** The wall clock of the SDK. */
object Clock {
    /**
     * These are milliseconds since the Unix epoch. The value follows the device clock, so it jumps
     * when the user changes the time.
     */
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}

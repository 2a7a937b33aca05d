package app.reflect

private const val WINDOW_MS: Long = 20_000L

/**
 * Guard held by one owner at a time. [canStartSession] takes it, [endSession] frees it and
 * may start a cooldown during which no new owner is accepted.
 */
class ReplayGuard(private val clock: Clock2 = Clock2Impl()) {
    private var currentOwner: Any? = null
    private var nextAllowed: Long = 0L
    private var acquiredAt: Long = 0L

    // Throws when no cooldown is running but the current owner has held the guard longer than WINDOW_MS.
    private fun checkWindow(now: Long) {
        val heldPastWindow =
            now >= nextAllowed // not in a post-release cooldown window
                    && now > acquiredAt + WINDOW_MS // held for longer than the time window
        if (heldPastWindow)
            throw IllegalStateException(
                StringDecoder.decode(
                    "",
                    (XorKeyAA99.value() xor 0xaa99559d.toInt()).toChar(), (XorKey9804.value() xor 0x980404ca.toInt()).toChar()
                ) + now + StringDecoder.decode(
                    "",
                    (XorKeyAA99.value() xor 0xaa9955e1.toInt()).toChar(), (XorKey9804.value() xor 0x980404c9.toInt()).toChar()
                ) + acquiredAt + StringDecoder.decodeB(
                    "",
                    (XorKey9804.value() xor 0x9804043f.toInt()).toChar(), (XorKey4CDE.value() xor 0x4cdef9ad).toChar(), (XorKeyBA09.value() xor 0xba093eb8.toInt()).toChar()
                ) + nextAllowed + StringDecoder.decode(
                    "",
                    (XorKeyBA09.value() xor 0xba093ec7.toInt()).toChar(), (XorKey4CDE.value() xor 0x4cdef9a5).toChar()
                ) + currentOwner
            )
    }

    /** Caller takes exclusive ownership of the guard for [owner]. */
    @Synchronized
    fun canStartSession(owner: Any): Boolean {
        val now: Long = clock.now()
        val acquired = if (currentOwner != null || now < nextAllowed) {
            checkWindow(now)
            false
        } else {
            currentOwner = owner
            acquiredAt = now
            true
        }
        return acquired
    }

    /**
     * Releases the guard if [owner] is the current holder. A non-zero [delay]
     * forces a cooldown — the next acquire is rejected until `now + delay` has
     * passed.
     *
     * @return true when this call actually released the guard.
     */
    @Synchronized
    @JvmOverloads
    fun endSession(owner: Any, delay: Long = 0L): Boolean =
        if (currentOwner === owner) {
            nextAllowed = clock.now() + delay
            currentOwner = null
            true
        } else {
            false
        }

    fun isSessionActive(owner: Any): Boolean {
        return currentOwner === owner
    }
}

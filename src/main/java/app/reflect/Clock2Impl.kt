/*
 * Implements Clock2 by passing each now() call straight to Clock.now().
 */
package app.reflect

class Clock2Impl : Clock2 {
    override fun now(): Long {
        return Clock.now()
    }
}

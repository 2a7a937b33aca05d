/*
 * Wraps a semaphore as a no-argument function; each invocation releases one permit.
 */
package app.reflect

import java.util.concurrent.Semaphore

class SemaphoreReleaseAction(private val semaphore: Semaphore): () -> Unit {
    override fun invoke() {
        releaseSemaphore()
    }

    fun releaseSemaphore() {
        semaphore.release()
    }
}

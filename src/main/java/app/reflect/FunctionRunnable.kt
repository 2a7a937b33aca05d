/*
 * Adapts a Kotlin lambda to Runnable, invoking it on each run().
 */
package app.reflect

class FunctionRunnable(private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}

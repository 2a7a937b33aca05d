/*
 * Single-method functional interface, so a Kotlin lambda can supply the no-argument action.
 */
package app.reflect

fun interface StepAction {
    fun execute()
}

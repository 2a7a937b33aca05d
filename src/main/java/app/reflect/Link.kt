/*
 * Declares one method, next(), that yields a SecureChannel to its caller.
 */
package app.reflect

interface Link {
    fun next(): SecureChannel
}

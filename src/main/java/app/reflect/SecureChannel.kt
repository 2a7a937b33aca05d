/*
 * Declares how a channel is opened, exchanges command bytes, reports status or errors, and is
 * closed.
 */
package app.reflect

interface SecureChannel {
    fun canReopen(): Boolean
    fun isSessionOpen(): Boolean
    fun getStatusCode(): Int
    fun getErrorMessage(): String?
    fun openChannel(): ByteArray?
    fun transceive(command: ByteArray): ByteArray
    fun close()
}

package app.reflect

interface SecureChannel {
    fun close()
    fun transform(bytes: ByteArray): ByteArray

    val buffer: ByteArray?
    val label: String?
    val counter: Int
    val isAuthenticated: Boolean
    val isConnected: Boolean
}

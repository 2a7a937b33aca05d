package app.reflect

/**
 * Bytes of key material together with their kind.
 */
interface DataContainer {
    val bytes: ByteArray
    val type: Kind

    enum class Kind
}

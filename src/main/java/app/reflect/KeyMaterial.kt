/*
 * Holds raw bytes tagged with a DataContainer kind.
 */
package app.reflect

open class KeyMaterial(
    override val bytes: ByteArray,
    override val type: DataContainer.Kind
) : DataContainer

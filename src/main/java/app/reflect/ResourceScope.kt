package app.reflect

import java.io.Closeable

/** Closes, in reverse order, every resource it tracks when it is closed itself. */
class ResourceScope : Closeable {
    private val resources = ArrayList<Closeable>()

    fun <T : Closeable> track(resource: T): T {
        resources.add(resource)
        return resource
    }

    override fun close() {
        // Later resources are closed first, since they may rest on earlier ones. If one close
        // throws, the ones before it stay open and the list is not cleared.
        resources.asReversed().forEach { it.close() }
        resources.clear()
    }
}

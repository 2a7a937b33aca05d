/*
 * A function object that looks up a name as a system service of the context and returns the
 * result, which may be null.
 */
package app.reflect

import android.content.Context

class ServiceLookup(private val context: Context) : (String) -> Any? {
    override fun invoke(name: String): Any? {
        return context.getSystemService(name)
    }
}

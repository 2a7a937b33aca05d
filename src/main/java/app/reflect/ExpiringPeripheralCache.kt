/*
 * Listens for a result and ignores the value passed in. Only when peripherals is non-empty does it
 * read a Long from a static no-argument method, found by decoded class and method names, and pass
 * it to removeExpired as the cutoff. With an empty map, nothing is looked up or called.
 */
package app.reflect

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class ExpiringPeripheralCache<T>(
    val peripherals: Map<String, T>,
    val removeExpired: (expiredBefore: Long) -> Unit
) : ResultListener<Void?> {
    override fun onResult(value: Void?) {
        if (!this.peripherals.isEmpty()) {
            // The current time is obtained through a reflectively resolved static method
            val method: Method = Class.forName(
                StringCipher.decodeWithTwoKeys(
                    "",
                    (KeyProvider.key() xor 0x98040404.toInt()).toChar(),
                    (KeyHolder.key() xor 0xaa995513.toInt()).toChar()
                )
            ).getMethod(
                StringCipher.decodeWithTwoKeys(
                    "",
                    (KeyProvider.key() xor 0x980404b8.toInt()).toChar(),
                    (KeySource.key() xor 0xba093eb9.toInt()).toChar()
                )
            )
            val result = try {
                method.invoke(null)
            } catch (e: InvocationTargetException) {
                // Rethrows the target method's own exception rather than the reflection wrapper. A
                // null cause would turn this into a NullPointerException.
                throw e.cause!!
            }
            // The invoked method must return a boxed Long, or this cast throws ClassCastException.
            this.removeExpired.invoke(result as Long)
        }
    }
}

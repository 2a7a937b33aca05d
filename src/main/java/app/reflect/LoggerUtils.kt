/*
 * Creates SLF4J loggers. One is named after the reified class and ignores the instance. The other
 * appends the instance's identity hash as eight hex digits.
 */
@file:JvmName("LoggerUtils")

package app.reflect

import org.slf4j.Logger
import org.slf4j.LoggerFactory

inline fun <reified T> defaultLogger(instance: T): Logger {
    return LoggerFactory.getLogger(T::class.java)
}

inline fun <reified T> namedLogger(instance: T): Logger {
    val className = T::class.java.simpleName
    val hashHex = instance.identityHex()
    val name = "$className-$hashHex"
    return LoggerFactory.getLogger(name)
}

fun <T> T.identityHex(): String {
    val hash = System.identityHashCode(this)
    return hash.asUnsignedHex()
}

fun Int.asUnsignedHex(): String {
    // Masking to 32 bits reads negatives as unsigned: -1 gives "ffffffff" and 255 gives
    // "000000ff".
    return (toLong() and 0xffffffffL).toString(16).padStart(8, '0')
}

/*
 * Reorders a stream of analytics events so that each Snapshot is held back until the next Snapshot
 * or PairDelta arrives. A new Snapshot replaces the cached one, stamped with a clock value from a
 * static method looked up by reflection, and the earlier Snapshot is emitted in its place. A
 * PairDelta empties the cache and emits the cached Snapshot with its battery fields taken from the
 * pair. At the end of each process call, a cached sample older than toleranceMillis is flushed.
 * Other events pass through unchanged.
 */
package app.reflect

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.lang.reflect.InvocationTargetException

internal class TimeSyncValidator(
  val toleranceMillis: Int = 5000,
) : EventTracker {
  /**
   * The clock reading and the Snapshot being held; null when nothing is waiting.
   */
  var lastSample: Pair<Long, Snapshot>? = null

  val logger: Logger = LoggerFactory.getLogger(TimeSyncValidator::class.java)!!

  override fun process(events: Iterable<AnalyticsEvent>): Iterable<AnalyticsEvent> {
    val filteredEvents = events.mapNotNull { normalizeEntry(it) }

    // Example: a Snapshot sampled at 1000 with tolerance 5000 is flushed only once the clock
    // passes 6000.
    val expired = lastSample?.takeIf { isExpired(it) }?.also {
      lastSample = null
    }

    return expired?.let {
      filteredEvents + it.second
    } ?: filteredEvents
  }

  private fun normalizeEntry(event: AnalyticsEvent): AnalyticsEvent? {
    return when (event) {
      is Snapshot -> event.requestSample()
      is PairDelta -> event.consumeCachedSample()
      else -> event
    }
  }

  private fun Snapshot.requestSample(): Snapshot? {
    val previous = lastSample?.second
    val method = Class
      .forName(
        StringCipher.decodeWithThreeKeys(
          "",
          (CipherKeyAa99.value() xor 0xaa995531.toInt()).toChar(),
          (CipherKeyAa99.value() xor 0xaa9955fd.toInt()).toChar(),
          (CipherKey4cde.value() xor 0x4cdef9a0).toChar(),
        )
      )
      .getMethod(
        StringCipher.decodeWithThreeKeys(
          "",
          (CipherKey4cde.value() xor 0x4cdef999).toChar(),
          (CipherKeyBa09.value() xor 0xba093edf.toInt()).toChar(),
          (CipherKey4cde.value() xor 0x4cdef9a3).toChar(),
        )
      )
    val clockTime = try {
      method.invoke(null) as Long
    } catch (e: InvocationTargetException) {
      // Rethrows the invoked method's own exception instead of the reflection wrapper.
      throw e.cause!!
    }
    lastSample = clockTime to this

    previous?.let {
      StringCipher.decodeWithTwoKeys(
        "",
        (CipherKey4cde.value() xor 0x4cdef92d).toChar(),
        (CipherKeyAa99.value() xor 0xaa995515.toInt()).toChar(),
      ) + describe(it) + StringCipher.decodeWithTwoKeys(
        "",
        (CipherKey9804.value() xor 0x9804044c.toInt()).toChar(),
        (CipherKey4cde.value() xor 0x4cdef9a3).toChar(),
      )
    }

    return previous
  }

  /**
   * Returns null, which drops the delta, when no Snapshot is cached.
   */
  private fun PairDelta.consumeCachedSample(): Snapshot? {
    return lastSample?.second?.let {
      // Clearing the cache here stops the same Snapshot from also being emitted later on expiry.
      lastSample = null

      it.copy(
        deviceBatteryIcon = first,
        batteryLevel = second
      )
    }
      ?: (describe(this) + StringCipher.decodeWithTwoKeys(
        "",
        (CipherKeyAa99.value() xor 0xaa995518.toInt()).toChar(),
        (CipherKeyAa99.value() xor 0xaa99551d.toInt()).toChar(),
      ))
        .let { null }
  }

  private fun isExpired(sample: Pair<Long, AnalyticsEvent>): Boolean {
    val method = Class
      .forName(
        StringCipher.decodeWithThreeKeys(
          "",
          (CipherKeyAa99.value() xor 0xaa995594.toInt()).toChar(),
          (CipherKey4cde.value() xor 0x4cdef9c6).toChar(),
          (CipherKeyAa99.value() xor 0xaa995516.toInt()).toChar(),
        )
      )
      .getMethod(
        StringCipher.decodeWithTwoKeys(
          "",
          (CipherKey9804.value() xor 0x98040407.toInt()).toChar(),
          (CipherKey4cde.value() xor 0x4cdef9ab).toChar(),
        )
      )
    val clockTime = try {
      method.invoke(null) as Long
    } catch (e: InvocationTargetException) {
      throw e.cause!!
    }
    // The comparison is strict, so a reading exactly at stamp plus tolerance has not yet expired.
    return clockTime > sample.first + toleranceMillis
  }
}

package app.reflect

import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosTag

/** Challenge (81) of a general authenticate data template (ISO/IEC 7816-4). */
internal val TAG_A = SeosTag(0x81)

/** Witness (80) of a general authenticate data template. */
internal val TAG_B = SeosTag(0x80)

/** Response (82) of a general authenticate data template. */
internal val TAG_C = SeosTag(0x82)

/**
 * The Seos objects of a command's data, by tag.
 */
class SeosObjectMap(private val objects: Map<SeosTag, ByteArray>) {

    // Only the presence of the tag counts; the value may be empty.
    operator fun contains(tag: SeosTag): Boolean = objects.containsKey(tag)

    // A missing tag throws NoSuchElementException rather than returning null.
    operator fun get(tag: SeosTag): ByteArray =
        objects[tag] ?: throw NoSuchElementException("no object $tag")
}

/** Reads the objects one after another; throws IOException on malformed data. */
internal fun parse(bytes: ByteArray): SeosObjectMap {
    val input = SeosInputStream(bytes)
    val objects = LinkedHashMap<SeosTag, ByteArray>()
    // Reading stops when readObject gives null. A tag that comes twice keeps its last value, in
    // the position of its first.
    generateSequence { input.readObject() }.forEach { objects[it.seosTag()] = it.seosData() }
    return SeosObjectMap(objects)
}

/** The class and message of the throwable, for log lines. */
internal fun Throwable.format(): String = "${javaClass.simpleName}: $message"

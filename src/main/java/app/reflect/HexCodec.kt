/*
 * Converts between arrays of byte chunks and one text form. Each chunk is Base64-encoded and the
 * results are joined with a separator built at runtime by StringDecoder.decodeStringB. Decoding
 * splits on a separator built the same way and Base64-decodes each part. The byte-array entry
 * points wrap the string forms with UTF-8.
 */
@file:JvmName("HexCodec")

package app.reflect

import org.bouncycastle.util.encoders.Base64

fun ByteArray.splitEncoded(): Array<ByteArray> {
    return toString(Charsets.UTF_8).encodedChunks()
}

fun String.encodedChunks(): Array<ByteArray> {
    return splitNonEmpty().decodeChunks()
}

fun Array<ByteArray>.toEncodedBytes(): ByteArray {
    return toEncodedString().toByteArray(Charsets.UTF_8)
}

fun Array<ByteArray>.toEncodedString(): String {
    return toBase64List().joinChunks()
}

private fun List<String>.joinChunks(): String {
    return joinToString(
        separator = StringDecoder.decodeStringB(
            "",
            (CharKeyB.part1() xor 0xba093ec6.toInt()).toChar(),
            (CharKeyB.part1() xor 0xba093e1a.toInt()).toChar(),
            (CharKeyC.part2() xor 0x4cdef9a5).toChar()
        )
    )
}

// Trailing empty parts are dropped after splitting.
private fun String.splitNonEmpty(): List<String> {
    return split(
        StringDecoder.decodeStringB(
            "",
            (CharKeyC.part2() xor 0x4cdef919).toChar(),
            (CharKeyB.part1() xor 0xba093ee0.toInt()).toChar(),
            (CharCodeProviderA.part3() xor 0x980404c8.toInt()).toChar()
        )
    ).dropLastWhile { part -> part.isEmpty() }
}

/**
 * Each chunk maps to one Base64 string in the same order, so chunk order survives encoding.
 */
private fun Array<ByteArray>.toBase64List(): List<String> {
    return map { bytes -> Base64.toBase64String(bytes) }
}

private fun List<String>.decodeChunks(): Array<ByteArray> {
    return map { base64 -> Base64.decode(base64) }.toTypedArray()
}

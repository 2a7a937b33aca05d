/*
 * Hex conversions delegate to HexUtils. A UUID becomes 16 big-endian bytes.
 */
@file:JvmName("UuidUtils")

package app.reflect

import com.assaabloy.mobilekeys.common.tools.HexUtils
import java.nio.ByteBuffer
import java.util.UUID

fun ByteArray.toHexString(): String {
    return HexUtils.toHex(this)
}

fun String.fromHexString(): ByteArray {
    return HexUtils.toBytes(this)
}

fun UUID.uuidToBytes(): ByteArray {
    // ByteBuffer's default big-endian order puts the high 64 bits in bytes 0-7.
    return ByteBuffer.wrap(ByteArray(16))
        .putLong(mostSignificantBits)
        .putLong(leastSignificantBits)
        .array()
}

package app.reflect

import java.nio.ByteBuffer
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Builds what the phone advertises in peripheral mode: the service UUID of each configured id and the encrypted
 * manufacturer data a reader checks.
 */
object AdvertiseUtils {
    private const val BLOCK_SIZE = 16

    /** The base UUID with [id] in its first 32 bits, as Bluetooth base UUIDs carry a short id. */
    @JvmStatic
    fun buildUuid(baseUuid: UUID, id: Int): UUID {
        // Keeps the low 32 bits of the base's high half and puts id in the top 32. id.toLong()
        // sign-extends a negative id, but shl 32 shifts those extra bits out, so any Int fits.
        val msb = (baseUuid.mostSignificantBits and 0x00000000FFFFFFFFL) or (id.toLong() shl 32)
        return UUID(msb, baseUuid.leastSignificantBits)
    }

    /** The beacon UUID with [id] in its last 32 bits. */
    @JvmStatic
    fun buildUuidFromId(beaconUuid: UUID, id: Int): UUID {
        // -0x100000000L is 0xFFFFFFFF00000000 and keeps the top half of lsb. Masking the id with
        // 0xFFFFFFFF stops a negative id's sign extension from overwriting that half.
        val lsb = (beaconUuid.leastSignificantBits and -0x100000000L) or (id.toLong() and 0xFFFFFFFFL)
        return UUID(beaconUuid.mostSignificantBits, lsb)
    }

    /** The seed, zero-padded to whole AES blocks, encrypted with [key] (AES, one block at a time). */
    @JvmStatic
    fun encryptData(seed: ByteArray, key: ByteArray): ByteArray {
        // Rounds up to whole 16-byte blocks, at least one, because NoPadding takes only whole
        // blocks: 0 bytes give 16, 16 give 16, 17 give 32. copyOf fills the added bytes with
        // zeros.
        val padded = seed.copyOf(((seed.size + BLOCK_SIZE - 1) / BLOCK_SIZE).coerceAtLeast(1) * BLOCK_SIZE)
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        return cipher.doFinal(padded)
    }

    /**
     * The scan-response manufacturer data: flags (1 byte), sequence (2), counter (4), rssi (1), device id and salt,
     * masked byte by byte with [mask] and encrypted with AES/CTR under [key] and [nonce].
     */
    @JvmStatic
    fun encryptManufacturer(
            seed: ByteArray,
            key: ByteArray,
            nonce: ByteArray,
            sequence: Int,
            counter: Int,
            flags: Int,
            deviceId: ByteArray,
            includeManufacturer: Boolean,
            rssi: Int,
            salt: ByteArray,
            mask: ByteArray
    ): ByteArray {
        // 8 is 1 flags + 2 sequence + 4 counter + 1 rssi. sequence keeps its low 16 bits and flags
        // and rssi their low 8. CTR adds no padding, so the result is as long as plain.
        val plain = ByteBuffer.allocate(8 + deviceId.size + salt.size)
                .put(flags.toByte())
                .putShort(sequence.toShort())
                .putInt(counter)
                .put(rssi.toByte())
                .put(deviceId)
                .put(salt)
                .array()
        // An empty mask leaves plain as it is; otherwise the mask repeats over plain, e.g. a
        // 4-byte mask over 12 bytes is used three times.
        if (mask.isNotEmpty()) {
            for (i in plain.indices) {
                plain[i] = (plain[i].toInt() xor mask[i % mask.size].toInt()).toByte()
            }
        }
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        // CTR needs a 16-byte IV: a shorter nonce is zero-padded and a longer one cut.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(nonce.copyOf(BLOCK_SIZE)))
        return cipher.doFinal(plain)
    }
}

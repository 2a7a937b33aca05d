/*
 * Gives a device's address, falling back to a StringDecoder-built string when the device or its
 * address is null.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.ble.Device

fun Device?.addressOrDefault(): String {
    return this?.address() ?: StringDecoder.decodeString(
        "",
        (CharCodesA.codeB() xor 0xba093e73.toInt()).toChar(),
        (CharCodesD.codeA() xor 0x4cdef9a3).toChar()
    )
}

/*
 * Presents the BLE session of one BleOpeningController2 as a bound mutable property reference. get
 * and set forward to that class's static accessors and cast the stored receiver back to it. The
 * name and signature are decoded on each call by StringCipher, using keys from KeySource and
 * KeyProvider.
 */
package app.reflect

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class BleSessionReference(receiver: BleOpeningController2) :
    MutablePropertyReference0(
        receiver
    ) {
    override val name: String
        get() = StringCipher.decodeWithTwoKeys(
            "",
            (KeySource.key() xor 0xba093eed.toInt()).toChar(),
            (KeySource.key() xor 0xba093ebb.toInt()).toChar()
        )

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(BleOpeningController2::class.java)

    override fun getSignature(): String = StringCipher.decodeWithTwoKeys(
        "",
        (KeyProvider.key() xor 0x9804046c.toInt()).toChar(),
        (KeySource.key() xor 0xba093ebf.toInt()).toChar()
    )

    override fun get(): Any? {
        return BleOpeningController2.getBleSession(receiver as BleOpeningController2)
    }

    /**
     * Any value that is neither null nor a BaseAdvertiserService makes the cast throw
     * ClassCastException.
     */
    override fun set(value: Any?) {
        BleOpeningController2.setBleSession(
            receiver as BleOpeningController2,
            value as BaseAdvertiserService?
        )
    }
}

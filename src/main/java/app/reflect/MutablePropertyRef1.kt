/*
 * Exposes the central-controller accessors of a bound PropertyReceiver as a Kotlin mutable
 * property reference, so reads and writes through it go to PropertyReceiver.getCentralController
 * and setCentralController. The name and signature are rebuilt on each call from key-derived
 * characters, and getOwner reports PropertyReceiver as the declaring class.
 */
package app.reflect

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class MutablePropertyRef1 : MutablePropertyReference0 {
    constructor(receiver: PropertyReceiver)
        : super(receiver)
    override val name: String
    get()
    {
        // Each character is a key() result XORed with a fixed constant, so the decoded name
        // depends on what the keys return at call time.
        return StringDecoder.decodeStringA("",
            (StringKeyAlpha.key() xor 0xaa9955f8.toInt()).toChar(),
            (StringKeyAlpha.key() xor 0xaa9955d4.toInt()).toChar(),
            (StringKeyDelta.key() xor 0xba093ebf.toInt()).toChar())
    }


    override fun getSignature(): String
    {
        return StringDecoder.decodeStringA("",
            (StringKeyBeta.key() xor 0x980404f4.toInt()).toChar(),
            (StringKeyGamma.key() xor 0x4cdef9c6).toChar(),
            (StringKeyDelta.key() xor 0xba093eb8.toInt()).toChar())
    }


    override fun getOwner(): KDeclarationContainer
    {
        return Reflection.getOrCreateKotlinClass(PropertyReceiver::class.java)
    }


    public override fun get(): Any?
    {
        return PropertyReceiver.getCentralController(receiver as PropertyReceiver)
    }


    public override fun set(value: Any?)
    {
        PropertyReceiver.setCentralController(receiver as PropertyReceiver, value as BleOpeningController?)
    }
}

/*
 * Forwards get and set to PropertyReceiver.getCentralController and setCentralController, exactly
 * as MutablePropertyRef1 does. Only the characters fed to the decoders differ, with three going to
 * decodeStringA for the name and two to decodeStringB for the signature.
 */
package app.reflect

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class MutablePropertyRef5 : MutablePropertyReference0 {
    constructor(receiver: PropertyReceiver)
        : super(receiver)
    override val name: String
    get()
    {
        return StringDecoder.decodeStringA("",
            (StringKeyDelta.key() xor 0xba093e31.toInt()).toChar(),
            (StringKeyDelta.key() xor 0xba093ea0.toInt()).toChar(),
            (StringKeyGamma.key() xor 0x4cdef9a1).toChar())
    }


    override fun getSignature(): String
    {
        return StringDecoder.decodeStringB("",
            (StringKeyAlpha.key() xor 0xaa9955fe.toInt()).toChar(),
            (StringKeyDelta.key() xor 0xba093ebb.toInt()).toChar())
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
        // Null is accepted and forwarded, but any non-null value must be a BleOpeningController or
        // the cast throws before the setter runs.
        PropertyReceiver.setCentralController(receiver as PropertyReceiver, value as BleOpeningController?)
    }
}

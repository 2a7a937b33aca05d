/*
 * Forwards get and set to getBleSession and setBleSession on the bound BleOpeningController,
 * matching MutablePropertyRef4. Its name uses two key-derived characters with decodeStringB, and
 * its signature uses three with decodeStringA.
 */
package app.reflect

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class MutablePropertyRef6 : MutablePropertyReference0 {
    constructor(receiver: BleOpeningController)
        : super(receiver)
    override val name: String
    get()
    {
        return StringDecoder.decodeStringB("",
            (StringKeyDelta.key() xor 0xba093ef2.toInt()).toChar(),
            (StringKeyBeta.key() xor 0x980404c9.toInt()).toChar())
    }


    override fun getSignature(): String
    {
        // The signature mixes the Delta, Beta and Gamma keys, so it changes whenever any of those
        // three key() results changes.
        return StringDecoder.decodeStringA("",
            (StringKeyDelta.key() xor 0xba093ec7.toInt()).toChar(),
            (StringKeyBeta.key() xor 0x980404e2.toInt()).toChar(),
            (StringKeyGamma.key() xor 0x4cdef9a7).toChar())
    }


    override fun getOwner(): KDeclarationContainer
    {
        return Reflection.getOrCreateKotlinClass(BleOpeningController::class.java)
    }


    public override fun get(): Any?
    {
        return BleOpeningController.getBleSession(receiver as BleOpeningController)
    }


    public override fun set(value: Any?)
    {
        BleOpeningController.setBleSession(receiver as BleOpeningController, value as AdvertiserCallbacks?)
    }
}

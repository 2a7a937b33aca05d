/*
 * Wraps the session accessors of a bound BleOpeningController as a mutable property reference. get
 * returns BleOpeningController.getBleSession, and set passes an AdvertiserCallbacks or null to
 * setBleSession. The name and signature each come from decodeStringB over two key-derived
 * characters.
 */
package app.reflect

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class MutablePropertyRef4 : MutablePropertyReference0 {
    constructor(receiver: BleOpeningController)
        : super(receiver)
    override val name: String
    get()
    {
        return StringDecoder.decodeStringB("",
            (StringKeyBeta.key() xor 0x9804049a.toInt()).toChar(),
            (StringKeyGamma.key() xor 0x4cdef9a4).toChar())
    }


    override fun getSignature(): String
    {
        return StringDecoder.decodeStringB("",
            (StringKeyAlpha.key() xor 0xaa9955ae.toInt()).toChar(),
            (StringKeyGamma.key() xor 0x4cdef9aa).toChar())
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
        // A non-null value that is not an AdvertiserCallbacks throws ClassCastException here, so
        // the stored session stays unchanged.
        BleOpeningController.setBleSession(receiver as BleOpeningController, value as AdvertiserCallbacks?)
    }
}

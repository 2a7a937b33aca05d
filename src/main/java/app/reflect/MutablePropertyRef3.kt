/*
 * Forwards get and set to PropertyReceiver.getScreenReceiver and setScreenReceiver, the same
 * binding as MutablePropertyRef2, but with its own key-constant pairs for the name and signature,
 * both passed to decodeStringB.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class MutablePropertyRef3 : MutablePropertyReference0 {
    constructor(receiver: PropertyReceiver)
        : super(receiver)
    override val name: String
    get()
    {
        return StringDecoder.decodeStringB("",
            (StringKeyAlpha.key() xor 0xaa995588.toInt()).toChar(),
            (StringKeyAlpha.key() xor 0xaa995510.toInt()).toChar())
    }


    override fun getSignature(): String
    {
        return StringDecoder.decodeStringB("",
            (StringKeyDelta.key() xor 0xba093e5d.toInt()).toChar(),
            (StringKeyGamma.key() xor 0x4cdef9a1).toChar())
    }


    override fun getOwner(): KDeclarationContainer
    {
        // Reports PropertyReceiver as the declaring class through the Reflection lookup, matching
        // the type the constructor binds.
        return Reflection.getOrCreateKotlinClass(PropertyReceiver::class.java)
    }


    public override fun get(): Any?
    {
        return PropertyReceiver.getScreenReceiver(receiver as PropertyReceiver)
    }


    public override fun set(value: Any?)
    {
        // A non-null value of any other type throws ClassCastException here, and the setter is
        // never called.
        PropertyReceiver.setScreenReceiver(receiver as PropertyReceiver, value as ScreenOnOffReceiver?)
    }
}

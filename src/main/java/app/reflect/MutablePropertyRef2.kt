/*
 * Binds a PropertyReceiver to its screen-receiver accessors as a mutable property reference. get
 * and set forward to PropertyReceiver.getScreenReceiver and setScreenReceiver, while the name and
 * signature are decoded from key-derived characters on each access.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class MutablePropertyRef2 : MutablePropertyReference0 {
    constructor(receiver: PropertyReceiver)
        : super(receiver)
    override val name: String
    get()
    {
        return StringDecoder.decodeStringB("",
            (StringKeyAlpha.key() xor 0xaa995503.toInt()).toChar(),
            (StringKeyBeta.key() xor 0x980404cc.toInt()).toChar())
    }


    override fun getSignature(): String
    {
        return StringDecoder.decodeStringA("",
            (StringKeyDelta.key() xor 0xba093e50.toInt()).toChar(),
            (StringKeyBeta.key() xor 0x980404b8.toInt()).toChar(),
            (StringKeyBeta.key() xor 0x980404ca.toInt()).toChar())
    }


    override fun getOwner(): KDeclarationContainer
    {
        return Reflection.getOrCreateKotlinClass(PropertyReceiver::class.java)
    }


    public override fun get(): Any?
    {
        // The only constructor takes a PropertyReceiver as the bound receiver, so this cast
        // matches what was bound.
        return PropertyReceiver.getScreenReceiver(receiver as PropertyReceiver)
    }


    public override fun set(value: Any?)
    {
        // Null passes the cast and is stored, but a non-null value that is not a
        // ScreenOnOffReceiver throws ClassCastException before the setter runs.
        PropertyReceiver.setScreenReceiver(receiver as PropertyReceiver, value as ScreenOnOffReceiver?)
    }
}

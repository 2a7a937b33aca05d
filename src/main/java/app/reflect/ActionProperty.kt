/*
 * Exposes a PropertyReceiver's peripheral controller as a bound Kotlin mutable property reference,
 * so callers can read and write it through the standard property-reference API. Reads and writes
 * go to PropertyReceiver's static peripheral-controller accessors.
 */
package app.reflect

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ActionProperty (receiver: PropertyReceiver) : MutablePropertyReference0(receiver) {
        /**
         * Rebuilt on every read: each character is a key XORed with a fixed constant and handed to
         * decodeStringB after an empty first argument.
         */
        override val name: String
            get() = StringDecoder.decodeStringB("",
                    (SplitMixRandom.charKey() xor 0x98040463.toInt()).toChar(),
                    (CharCodesA.charKey() xor 0xba093e0f.toInt()).toChar(),
                    (CharCodesA.charKey() xor 0xba093ebe.toInt()).toChar())

        override fun getSignature(): String =
                StringDecoder.decodeString("",
                    (XorShiftRandom.charKey() xor 0xaa99550b.toInt()).toChar(),
                    (XorShiftRandom.charKey() xor 0xaa99551c.toInt()).toChar())

        override fun getOwner(): KDeclarationContainer =
                Reflection.getOrCreateKotlinClass(PropertyReceiver::class.java)

        public override fun get(): Any? {
            return PropertyReceiver.getPeripheralController(receiver as PropertyReceiver)
        }

        override fun set(value: Any?) {
            // The cast rejects null or any other type by throwing before the setter runs.
            PropertyReceiver.setPeripheralController(receiver as PropertyReceiver, value as BleOpeningController2)
        }
    }

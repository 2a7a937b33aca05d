/*
 * Exposes a PropertyReceiver's central controller as a bound Kotlin mutable property reference.
 * get and set forward to PropertyReceiver's static central-controller accessors, and name and
 * signature are decoded again on each call.
 */
package app.reflect

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class CredentialProperty (receiver: PropertyReceiver) : MutablePropertyReference0(receiver) {
        override val name: String
            get() = StringDecoder.decodeStringB("",
                    (CharCodesA.charKey() xor 0xba093e86.toInt()).toChar(),
                    (SplitMixRandom.charKey() xor 0x98040447.toInt()).toChar(),
                    (CharCodesA.charKey() xor 0xba093ebb.toInt()).toChar())

        /**
         * Three XOR-derived characters from different key sources are passed to decodeStringB, and
         * the result is not cached.
         */
        override fun getSignature(): String =
                StringDecoder.decodeStringB("",
                    (CharCodesA.charKey() xor 0xba093e0b.toInt()).toChar(),
                    (XorShiftRandom.charKey() xor 0xaa995531.toInt()).toChar(),
                    (CharCodesD.charKey() xor 0x4cdef9a0).toChar())

        override fun getOwner(): KDeclarationContainer =
                Reflection.getOrCreateKotlinClass(PropertyReceiver::class.java)

        override fun get(): Any? {
            return PropertyReceiver.getCentralController(this.receiver as PropertyReceiver)
        }

        override fun set(value: Any?) {
            // Only a non-null BleOpeningController passes the cast; anything else throws before
            // the setter is reached.
            PropertyReceiver.setCentralController(receiver as PropertyReceiver, value as BleOpeningController)
        }
    }

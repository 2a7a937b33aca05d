/*
 * Bound mutable property reference over a PropertyReceiver whose get and set forward to the same
 * peripheral-controller accessors that ActionProperty uses; it differs only in its decoded name
 * and signature.
 */
package app.reflect

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ReaderProperty (receiver: PropertyReceiver) : MutablePropertyReference0(receiver) {
        /**
         * The name uses decodeString with two XOR-derived characters, while the signature below
         * uses decodeStringB with three.
         */
        override val name: String
            get() = StringDecoder.decodeString("",
                    (SplitMixRandom.charKey() xor 0x980404a4.toInt()).toChar(),
                    (SplitMixRandom.charKey() xor 0x980404cf.toInt()).toChar())

        override fun getSignature(): String =
                StringDecoder.decodeStringB("",
                    (SplitMixRandom.charKey() xor 0x9804042c.toInt()).toChar(),
                    (CharCodesD.charKey() xor 0x4cdef956).toChar(),
                    (SplitMixRandom.charKey() xor 0x980404c9.toInt()).toChar())

        override fun getOwner(): KDeclarationContainer =
                Reflection.getOrCreateKotlinClass(PropertyReceiver::class.java)

        public override fun get(): Any? {
            return PropertyReceiver.getPeripheralController(receiver as PropertyReceiver)
        }

        override fun set(value: Any?) {
            // Assigning null or a value that is not a BleOpeningController2 throws at the cast.
            PropertyReceiver.setPeripheralController(receiver as PropertyReceiver, value as BleOpeningController2)
        }
    }

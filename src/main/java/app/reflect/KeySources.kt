// The key sources of the hidden strings: each is a plain delegate to XorShiftRandom.nextInt().
package app.reflect

object AlphaKey { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object BetaKey { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object CipherKey4cde { fun value(): Int = XorShiftRandom.nextInt() }

object CipherKey9804 { fun value(): Int = XorShiftRandom.nextInt() }

object CipherKeyAa99 { fun value(): Int = XorShiftRandom.nextInt() }

object CipherKeyBa09 { fun value(): Int = XorShiftRandom.nextInt() }

/**
 * All these objects call the same XorShiftRandom object and keep no fields of their own. Whatever
 * state the values come from lives there, and it is shared by every caller of every object in this
 * file.
 */
object DecodeKeys { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object DecodeMasks { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object DecodeSalts { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object DecodeSeeds { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object DeltaKey { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object GammaKey { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object KeyAlpha { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object KeyBeta { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object KeyDelta { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object KeyGamma { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

/**
 * The two methods differ only in how Java sees them. keyValue() is static on KeyHolder, while
 * key() needs KeyHolder.INSTANCE. Both call nextInt() each time.
 */
object KeyHolder {
    fun key(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun keyValue(): Int = XorShiftRandom.nextInt()
}

object KeyMask { fun value(): Int = XorShiftRandom.nextInt() }

object KeyProvider { fun key(): Int = XorShiftRandom.nextInt() }

object KeySource { fun key(): Int = XorShiftRandom.nextInt() }

object KeyStream { fun next(): Int = XorShiftRandom.nextInt() }

object KeySupplier { fun key(): Int = XorShiftRandom.nextInt() }

object PrimaryKeySource { fun value(): Int = XorShiftRandom.nextInt() }

object PrimaryXorKey { fun value(): Int = XorShiftRandom.nextInt() }

object QuaternaryKeySource { fun value(): Int = XorShiftRandom.nextInt() }

object QuaternaryXorKey { fun value(): Int = XorShiftRandom.nextInt() }

object SecondaryKeySource { fun value(): Int = XorShiftRandom.nextInt() }

object SecondaryXorKey { fun value(): Int = XorShiftRandom.nextInt() }

object TertiaryKeySource { fun value(): Int = XorShiftRandom.nextInt() }

object TertiaryXorKey { fun value(): Int = XorShiftRandom.nextInt() }

/**
 * These four objects follow the same pattern: one non-static method each, with no state and a new
 * nextInt() call every time.
 */
object u3bfu3aeu3aeu3bfu3bfu3bfu3bf { fun Г0413Г04130413Г0413(): Int = XorShiftRandom.nextInt() }

object u3bfu3aeu3bfu3bfu3bfu3bfu3bf { fun ГГГ0413ГГ0413(): Int = XorShiftRandom.nextInt() }

object u3bfu3bfu3aeu3bfu3bfu3bfu3bf { fun ГГ04130413ГГ0413(): Int = XorShiftRandom.nextInt() }

object u3bfu3bfu3bfu3aeu3bfu3bfu3bf { fun ГГ0413Г0413Г0413(): Int = XorShiftRandom.nextInt() }

object XorKey4CDE { fun value(): Int = XorShiftRandom.nextInt() }

object XorKey9804 { fun value(): Int = XorShiftRandom.nextInt() }

object XorKeyAA99 { fun value(): Int = XorShiftRandom.nextInt() }

object XorKeyBA09 { fun value(): Int = XorShiftRandom.nextInt() }

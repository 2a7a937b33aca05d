// The key sources of the hidden strings: each is a plain delegate to XorShiftRandom.nextInt().
package app.reflect

object StringKey { @JvmStatic fun key(): Int = XorShiftRandom.nextInt() }

object StringKeyAlpha { fun key(): Int = XorShiftRandom.nextInt() }

object StringKeyBeta { fun key(): Int = XorShiftRandom.nextInt() }

object StringKeyDelta { fun key(): Int = XorShiftRandom.nextInt() }

object StringKeyGamma { fun key(): Int = XorShiftRandom.nextInt() }

object StringMaskProvider { fun mask(): Int = XorShiftRandom.nextInt() }

/**
 * Has the same static bridge as StringKey, while StringSaltProvider.salt() below needs INSTANCE
 * from Java.
 */
object StringSalt { @JvmStatic fun salt(): Int = XorShiftRandom.nextInt() }

object StringSaltProvider { fun salt(): Int = XorShiftRandom.nextInt() }

/**
 * StringSeed.seed() is static to Java, but StringSeedProvider.seed() is not.
 */
object StringSeed { @JvmStatic fun seed(): Int = XorShiftRandom.nextInt() }

object StringSeedProvider { fun seed(): Int = XorShiftRandom.nextInt() }

object StringShiftProvider { fun shift(): Int = XorShiftRandom.nextInt() }

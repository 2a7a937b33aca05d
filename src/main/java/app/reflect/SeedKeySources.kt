// The key sources of the hidden strings: each is a plain delegate to XorShiftRandom.nextInt().
package app.reflect

object KeySeed4cde { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object KeySeed9804 { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object KeySeedAa99 { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object KeySeedAlpha { fun seed(): Int = XorShiftRandom.nextInt() }

/**
 * Has the same static bridge as KeySeed4cde.
 */
object KeySeedBa09 { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object KeySeedBeta { fun seed(): Int = XorShiftRandom.nextInt() }

object KeySeedDelta { fun seed(): Int = XorShiftRandom.nextInt() }

object KeySeedGamma { fun seed(): Int = XorShiftRandom.nextInt() }

object SeedAlpha { fun value(): Int = XorShiftRandom.nextInt() }

object SeedBeta { fun value(): Int = XorShiftRandom.nextInt() }

object SeedDelta { fun value(): Int = XorShiftRandom.nextInt() }

object SeedGamma { fun value(): Int = XorShiftRandom.nextInt() }

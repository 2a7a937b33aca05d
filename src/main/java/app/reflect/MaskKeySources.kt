// The key sources of the hidden strings: each is a plain delegate to XorShiftRandom.nextInt().
package app.reflect

object MaskBase { @JvmStatic fun base(): Int = XorShiftRandom.nextInt() }

object MaskEast { fun seed(): Int = XorShiftRandom.nextInt() }

object MaskHolder { @JvmStatic fun maskValue(): Int = XorShiftRandom.nextInt() }

object MaskKey { @JvmStatic fun key(): Int = XorShiftRandom.nextInt() }

object MaskNorth { fun seed(): Int = XorShiftRandom.nextInt() }

object MaskProvider { @JvmStatic fun providerMask(): Int = XorShiftRandom.nextInt() }

object MaskRegistry { @JvmStatic fun registryMask(): Int = XorShiftRandom.nextInt() }

object MaskSalt { @JvmStatic fun salt(): Int = XorShiftRandom.nextInt() }

object MaskSeed { @JvmStatic fun seed(): Int = XorShiftRandom.nextInt() }

object MaskSource { @JvmStatic fun currentMask(): Int = XorShiftRandom.nextInt() }

object MaskSouth { fun seed(): Int = XorShiftRandom.nextInt() }

object MaskTable { @JvmStatic fun tableMask(): Int = XorShiftRandom.nextInt() }

/**
 * Like every object here, this one keeps no value between calls. Each seed() goes to
 * XorShiftRandom.nextInt() again.
 */
object MaskWest { fun seed(): Int = XorShiftRandom.nextInt() }

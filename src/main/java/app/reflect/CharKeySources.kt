// The key sources of the hidden strings: each is a plain delegate to XorShiftRandom.nextInt().
package app.reflect

/**
 * Every function below returns XorShiftRandom.nextInt() unchanged, so the value a caller gets
 * depends only on how many and which calls XorShiftRandom has had, never on which of these names
 * it went through.
 */
object CharCodeProvider { @JvmStatic fun nextInt(): Int = XorShiftRandom.nextInt() }

object CharCodeProviderA {
    @JvmStatic fun nextCharD(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun nextKey(): Int = XorShiftRandom.nextInt()
    fun part3(): Int = XorShiftRandom.nextInt()
}

object CharCodes { @JvmStatic fun nextInt(): Int = XorShiftRandom.nextInt() }

object CharCodesA {
    fun charKey(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun code(): Int = XorShiftRandom.nextInt()
    fun codeB(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun nextCode(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun nextCodeA(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun nextInt(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun nextKey(): Int = XorShiftRandom.nextInt()
}

object CharCodesD {
    /**
     * Same layout as CharCodesA: charKey and codeA are instance-only from Java, the rest static.
     */
    fun charKey(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun code(): Int = XorShiftRandom.nextInt()
    fun codeA(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun nextCode(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun nextCodeB(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun nextInt(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun nextKey(): Int = XorShiftRandom.nextInt()
}

object CharKeyB {
    @JvmStatic fun next(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun nextCharA(): Int = XorShiftRandom.nextInt()
    /**
     * part1 needs CharKeyB.INSTANCE from Java; next and nextCharA are static.
     */
    fun part1(): Int = XorShiftRandom.nextInt()
}

object CharKeyC {
    @JvmStatic fun next(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun nextCharB(): Int = XorShiftRandom.nextInt()
    /**
     * part2 needs CharKeyC.INSTANCE from Java, as part1 does on CharKeyB.
     */
    fun part2(): Int = XorShiftRandom.nextInt()
}

object CharMask { @JvmStatic fun nextInt(): Int = XorShiftRandom.nextInt() }

object CharMaskHolder { @JvmStatic fun mask(): Int = XorShiftRandom.nextInt() }

object CharMaskSeed { @JvmStatic fun mask(): Int = XorShiftRandom.nextInt() }

object CharMaskStore { @JvmStatic fun mask(): Int = XorShiftRandom.nextInt() }

object CharMaskTable { @JvmStatic fun mask(): Int = XorShiftRandom.nextInt() }

object CharSource { @JvmStatic fun nextInt(): Int = XorShiftRandom.nextInt() }

object CharSourceA {
    @JvmStatic fun nextCharC(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun nextInt(): Int = XorShiftRandom.nextInt()
    @JvmStatic fun seed(): Int = XorShiftRandom.nextInt()
}

/**
 * The Primary to Quaternary keys and sources are single-function objects that likewise differ only
 * in name.
 */
object PrimaryCharKey { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object PrimaryCharSource { @JvmStatic fun seed(): Int = XorShiftRandom.nextInt() }

object QuaternaryCharKey { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object SecondaryCharKey { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object SecondaryCharSource { @JvmStatic fun seed(): Int = XorShiftRandom.nextInt() }

object TertiaryCharKey { @JvmStatic fun value(): Int = XorShiftRandom.nextInt() }

object TertiaryCharSource { @JvmStatic fun seed(): Int = XorShiftRandom.nextInt() }

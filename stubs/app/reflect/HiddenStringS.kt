// Non-decoding stand-in for EncryptedKeyStore's hidden-string decoder _s(CONSTANT_*): the encoded constants are absent
// from the tree, so each constant is its own name's suffix and _s returns a placeholder built only from its argument
// (see StringDecoder.placeholder).
package app.reflect

internal fun _s(encoded: String): String = StringDecoder.placeholder("", *encoded.toCharArray())

internal const val CONSTANT_WDPZKWRF = "WDPZKWRF"
internal const val CONSTANT_HSUHQNFL = "HSUHQNFL"
internal const val CONSTANT_KUDNDJFE = "KUDNDJFE"
internal const val CONSTANT_QAZGLQMN = "QAZGLQMN"
internal const val CONSTANT_SLJRAFLV = "SLJRAFLV"
internal const val CONSTANT_BNEPCTJL = "BNEPCTJL"
internal const val CONSTANT_TSXJCHUG = "TSXJCHUG"
internal const val CONSTANT_UZDOMTHT = "UZDOMTHT"
internal const val CONSTANT_SYXCEOTW = "SYXCEOTW"
internal const val CONSTANT_KNYCTRKR = "KNYCTRKR"

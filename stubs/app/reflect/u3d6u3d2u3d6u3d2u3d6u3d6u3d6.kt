// Non-decoding stand-in for the hidden-string decoder with the escaped name: the encoded text is absent from the tree,
// so each method returns a placeholder built only from its arguments (see StringDecoder.placeholder).
package app.reflect

object u3d6u3d2u3d6u3d2u3d6u3d6u3d6 {

    fun ѫѫѫ046B046Bѫ046B(s: String, a: Char, b: Char): String = StringDecoder.placeholder(s, a, b)

    fun ѫѫ046B046B046Bѫ046B(s: String, a: Char, b: Char, c: Char): String = StringDecoder.placeholder(s, a, b, c)
}

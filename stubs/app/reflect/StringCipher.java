// Non-decoding stand-in for the hidden-string decoder StringCipher: the encoded text is absent from the tree, so each
// method returns a placeholder built only from its arguments (see StringDecoder.placeholder).
package app.reflect;

public final class StringCipher {

    private StringCipher() {
    }

    public static String decode(String s, char a, char b) {
        return StringDecoder.placeholder(s, a, b);
    }

    public static String decode(String s, char a, char b, char c) {
        return StringDecoder.placeholder(s, a, b, c);
    }

    public static String decodePair(String s, char a, char b) {
        return StringDecoder.placeholder(s, a, b);
    }

    public static String decodeShort(String s, char a, char b) {
        return StringDecoder.placeholder(s, a, b);
    }

    public static String decodeTriple(String s, char a, char b, char c) {
        return StringDecoder.placeholder(s, a, b, c);
    }

    public static String decodeWithThreeKeys(String s, char a, char b, char c) {
        return StringDecoder.placeholder(s, a, b, c);
    }

    public static String decodeWithTwoKeys(String s, char a, char b) {
        return StringDecoder.placeholder(s, a, b);
    }
}

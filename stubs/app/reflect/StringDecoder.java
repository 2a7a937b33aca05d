// Non-decoding stand-in for the hidden-string decoder: the encoded text is absent from the tree (every call passes ""),
// so each method returns a placeholder built only from its arguments (the first argument, then each key char in hex).
package app.reflect;

/**
 * Every public method here forwards to placeholder, which keeps the first argument and appends
 * each key char as four lowercase hex digits, so the text never depends on which method is called:
 * "ab" with keys 'A' and 'z' gives "ab0041007a".
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    static String placeholder(String encoded, char... keys) {
        StringBuilder sb = new StringBuilder(encoded);
        for (char key : keys) {
            sb.append(String.format("%04x", (int) key));
        }
        return sb.toString();
    }

    public static String decode(String s, char a, char b) {
        return placeholder(s, a, b);
    }

    public static String decode(String s, char a, char b, char c) {
        return placeholder(s, a, b, c);
    }

    public static String decodeB(String s, char a, char b, char c) {
        return placeholder(s, a, b, c);
    }

    public static String decodePair(String s, char a, char b) {
        return placeholder(s, a, b);
    }

    public static String decodeShortString(String s, char a, char b) {
        return placeholder(s, a, b);
    }

    public static String decodeString(String s, char a, char b) {
        return placeholder(s, a, b);
    }

    public static String decodeString(String s, char a, char b, char c) {
        return placeholder(s, a, b, c);
    }

    public static String decodeStringA(String s, char a, char b, char c) {
        return placeholder(s, a, b, c);
    }

    public static String decodeStringB(String s, char a, char b) {
        return placeholder(s, a, b);
    }

    public static String decodeStringB(String s, char a, char b, char c) {
        return placeholder(s, a, b, c);
    }

    public static String decodeStringExtended(String s, char a, char b, char c) {
        return placeholder(s, a, b, c);
    }

    public static String decodeStringWithThreeKeys(String s, char a, char b, char c) {
        return placeholder(s, a, b, c);
    }

    public static String decodeTriple(String s, char a, char b, char c) {
        return placeholder(s, a, b, c);
    }

    public static String decodeWithThreeKeys(String s, char a, char b, char c) {
        return placeholder(s, a, b, c);
    }

    public static String decodeWithTwoKeys(String s, char a, char b) {
        return placeholder(s, a, b);
    }
}

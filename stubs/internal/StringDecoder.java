// Non-decoding stand-in for the hidden-string decoder internal.StringDecoder: the encoded text is absent from the tree,
// so each method returns a placeholder built only from its arguments (the same as app.reflect.StringDecoder's).
package internal;

public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decodeWithTwoKeys(String s, char a, char b) {
        return app.reflect.StringDecoder.decodeWithTwoKeys(s, a, b);
    }

    public static String decodeWithThreeKeys(String s, char a, char b, char c) {
        return app.reflect.StringDecoder.decodeWithThreeKeys(s, a, b, c);
    }
}

/*
 * Each public method builds its template and any literal pieces with StringDecoder, then fills the
 * template through String.format with the caller's strings and those pieces in a fixed order. The
 * characters passed to each decode come from nextChar calls on four providers, XORed with
 * constants. Java evaluates arguments left to right, so these calls run exactly in source order,
 * and moving one changes that order. In formatTriple and formatOptionalSecond the last argument is
 * optional and is left out, together with its separator, when null.
 */
package app.reflect;

/**
 * Builds messages from encoded format templates.
 */
public class MessageFormatter {

    /**
     * Decoded once, when the class is initialized, from three characters through decodeStringB.
     */
    private static final String PREFIX =
            StringDecoder.decodeStringB("",
                    (char) (CharKeyB.nextCharA() ^ 0xba093eb0),
                    (char) (CharKeyC.nextCharB() ^ 0x4cdef98b),
                    (char) (CharKeyC.nextCharB() ^ 0x4cdef9a3));

    private MessageFormatter() {}

    /**
     * The middle piece is assigned first, so it is decoded before the template; the arguments are
     * passed as a, then the middle piece, then b.
     */
    public static String formatPair(String a, String b) {
        String middle = StringDecoder.decodeString("",
                (char) (CharCodeProviderA.nextCharD() ^ 0x9804041f),
                (char) (CharKeyC.nextCharB() ^ 0x4cdef9a4));
        return String.format(
                StringDecoder.decodeStringB("",
                        (char) (CharSourceA.nextCharC() ^ 0xaa995580),
                        (char) (CharKeyC.nextCharB() ^ 0x4cdef93b),
                        (char) (CharSourceA.nextCharC() ^ 0xaa995512)),
                a,
                middle,
                b);
    }

    /**
     * Same shape as formatPair, except that both the template and the middle piece come from
     * decodeStringB with three characters each.
     */
    public static String formatPairAlt(String a, String b) {
        String middle = StringDecoder.decodeStringB("",
                (char) (CharSourceA.nextCharC() ^ 0xaa995508),
                (char) (CharCodeProviderA.nextCharD() ^ 0x9804047e),
                (char) (CharKeyC.nextCharB() ^ 0x4cdef9a3));
        return String.format(
                StringDecoder.decodeStringB("",
                        (char) (CharKeyC.nextCharB() ^ 0x4cdef965),
                        (char) (CharKeyB.nextCharA() ^ 0xba093e72),
                        (char) (CharSourceA.nextCharC() ^ 0xaa995514)),
                a,
                middle,
                b);
    }

    /**
     * When c is null the final argument is an empty string; otherwise a decoded separator is put
     * in front of c, so a null c never reaches String.format. The arguments are a, a decoded
     * piece, b, then this optional tail.
     */
    public static String formatTriple(String a, String b, String c) {
        return String.format(
                StringDecoder.decodeString("",
                        (char) (CharKeyB.nextCharA() ^ 0xba093e98),
                        (char) (CharSourceA.nextCharC() ^ 0xaa995516)),
                a,
                StringDecoder.decodeString("",
                        (char) (CharSourceA.nextCharC() ^ 0xaa995541),
                        (char) (CharKeyC.nextCharB() ^ 0x4cdef9a4)),
                b,
                c != null
                        ? StringDecoder.decodeString("",
                                (char) (CharKeyB.nextCharA() ^ 0xba093e1e),
                                (char) (CharKeyC.nextCharB() ^ 0x4cdef9a1)) + c
                        : ""
        );
    }

    /**
     * Passes a followed by the decoded middle piece to the decoded template.
     */
    public static String formatSingle(String a) {
        String middle = StringDecoder.decodeString("",
                (char) (CharSourceA.nextCharC() ^ 0xaa995500),
                (char) (CharCodeProviderA.nextCharD() ^ 0x980404c1));
        return String.format(
                StringDecoder.decodeString("",
                        (char) (CharCodeProviderA.nextCharD() ^ 0x98040436),
                        (char) (CharCodeProviderA.nextCharD() ^ 0x980404c9)),
                a,
                middle);
    }

    /**
     * Works like formatTriple but uses b as the optional tail: a null b gives an empty final
     * argument, otherwise the decoded separator plus b.
     */
    public static String formatOptionalSecond(String a, String b) {
        return String.format(
                StringDecoder.decodeString("",
                        (char) (CharCodeProviderA.nextCharD() ^ 0x980404cb),
                        (char) (CharKeyB.nextCharA() ^ 0xba093ebe)),
                a,
                StringDecoder.decodeString("",
                        (char) (CharKeyC.nextCharB() ^ 0x4cdef962),
                        (char) (CharSourceA.nextCharC() ^ 0xaa995511)),
                b != null
                        ? StringDecoder.decodeString("",
                                (char) (CharSourceA.nextCharC() ^ 0xaa995514),
                                (char) (CharCodeProviderA.nextCharD() ^ 0x980404cf)) + b
                        : ""
        );
    }

    /**
     * The middle piece uses decodeStringB with three characters and the template uses decodeString
     * with two; the arguments are a, middle, b.
     */
    public static String formatPairB(String a, String b) {
        String middle = StringDecoder.decodeStringB("",
                (char) (CharSourceA.nextCharC() ^ 0xaa99557b),
                (char) (CharCodeProviderA.nextCharD() ^ 0x98040407),
                (char) (CharCodeProviderA.nextCharD() ^ 0x980404ca));
        return String.format(
                StringDecoder.decodeString("",
                        (char) (CharSourceA.nextCharC() ^ 0xaa99556a),
                        (char) (CharKeyB.nextCharA() ^ 0xba093ebe)),
                a,
                middle,
                b);
    }

    /**
     * Same structure as formatSingle, with different constants for both decodes.
     */
    public static String formatSingleB(String a) {
        String middle = StringDecoder.decodeString("",
                (char) (CharSourceA.nextCharC() ^ 0xaa995560),
                (char) (CharKeyC.nextCharB() ^ 0x4cdef9a2));
        return String.format(
                StringDecoder.decodeString("",
                        (char) (CharCodeProviderA.nextCharD() ^ 0x98040480),
                        (char) (CharCodeProviderA.nextCharD() ^ 0x980404c1)),
                a,
                middle);
    }
}

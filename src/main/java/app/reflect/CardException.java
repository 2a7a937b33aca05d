package app.reflect;

/**
 * Crypto Exception class.
 */
public class CardException extends ApduRuntimeException {

	/**
	 * Class constructor.
	 *
	 * @param reason the reason for the exception
	 */
	public CardException(short reason) {
		// The reason code is passed unchanged to the base exception.
		super(reason);
	}

    /**
     * Reason codes available to callers of throwIt.
     */
    public static final short REASON_1 = 1;
    public static final short REASON_2 = 2;
    public static final short REASON_3 = 3;
    public static final short REASON_4 = 4;

    /**
     * Always throws, so code after a call never runs.
     */
    public static void fail(short reason) throws CardException {
        // The compiler does not know this never returns, so a caller may still need a return or
        // null check after the call.
        throw new CardException(reason);
    }
}

package app.reflect;

/**
 * Base of the card runtime's exceptions (as Java Card's CardRuntimeException): its message carries a reason code.
 */
public class ApduRuntimeException extends RuntimeException {

    public ApduRuntimeException(short reason) {
        // The code survives only in the message text, e.g. "reason 5".
        super("reason " + reason);
    }
}

package app.reflect;

/**
 * Base of the card runtime's exceptions (as Java Card's CardRuntimeException): it carries a reason code.
 */
public class ApduRuntimeException extends RuntimeException {

    private final short reason;

    public ApduRuntimeException(short reason) {
        super("reason " + reason);
        this.reason = reason;
    }

    public short getReason() {
        return reason;
    }
}

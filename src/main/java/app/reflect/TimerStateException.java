package app.reflect;

/**
 * A timer was armed while it was already armed.
 */
public class TimerStateException extends RuntimeException {

    /**
     * Never carries a cause and never records suppressed exceptions. writableStackTrace chooses
     * whether a stack trace is filled in.
     */
    public TimerStateException(String message, boolean writableStackTrace) {
        super(message, null, false, writableStackTrace);
    }
}

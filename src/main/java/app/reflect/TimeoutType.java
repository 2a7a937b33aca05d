package app.reflect;

/**
 * The timers of a reader session: the four session phases of {@link TimerScheduler} and the four reader timeouts
 * reported in a BleSessionReport.
 */
public enum TimeoutType {
    RESUME("resume"),
    SEEK("seek"),
    START("start"),
    STOP("stop"),
    READER_APDU("reader apdu"),
    READER_BLE_COMMUNICATION("reader ble communication"),
    READER_DISCONNECT("reader disconnect"),
    READER_FRAGMENT("reader fragment");

    /**
     * The constant name in lower case with spaces for underscores; for example, READER_APDU has
     * the label "reader apdu".
     */
    public final String label;

    TimeoutType(String label) {
        this.label = label;
    }
}

package app.reflect;

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction;
import com.assaabloy.seos.access.commands.CommandResult;

/**
 * Base of a handler of one BLE opening session: it holds the session's timer scheduler and is told of the APDU
 * exchanges, the Seos command results, resets and stop requests.
 */
public abstract class BleSessionHandler {
    private final TimerScheduler timerScheduler;

    /**
     * Only timerScheduler is kept by this base class; the other arguments are not stored here.
     */
    public BleSessionHandler(BleSessionListener sessionListener, ReaderChannel keyStore, AdvertiseConfigHolder settings,
                             OpeningTriggerAction request, ReaderRegistry connection, BleContextProvider scheduler,
                             TimerScheduler timerScheduler, ScanSession scanSession) {
        this.timerScheduler = timerScheduler;
    }

    /**
     * @return true once the session has nothing more to do
     */
    public abstract boolean isDone();

    public abstract void onReset();

    /**
     * Called with the command sent and the response received in one APDU exchange.
     */
    public abstract void onExchange(byte[] command, byte[] response);

    public abstract void onStopRequested();

    public abstract void onCommandResult(CommandResult response);

    /**
     * This is the scheduler given at construction, and it stays the same for the handler's whole
     * life.
     */
    public TimerScheduler getTimerScheduler() {
        return timerScheduler;
    }

}

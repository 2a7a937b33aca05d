package app.reflect;

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction;
import com.assaabloy.seos.access.commands.CommandResult;

/**
 * Base of a handler of one BLE opening session: it holds the session's collaborators and is told of the APDU
 * exchanges, the Seos command results, resets and stop requests.
 */
public abstract class BleSessionHandler {
    private final BleSessionListener sessionListener;
    private final ReaderChannel keyStore;
    private final AdvertiseConfigHolder settings;
    private final OpeningTriggerAction request;
    private final ReaderRegistry connection;
    private final BleContextProvider scheduler;
    private final TimerScheduler timerScheduler;
    private final ScanSession scanSession;

    public BleSessionHandler(BleSessionListener sessionListener, ReaderChannel keyStore, AdvertiseConfigHolder settings,
                             OpeningTriggerAction request, ReaderRegistry connection, BleContextProvider scheduler,
                             TimerScheduler timerScheduler, ScanSession scanSession) {
        this.sessionListener = sessionListener;
        this.keyStore = keyStore;
        this.settings = settings;
        this.request = request;
        this.connection = connection;
        this.scheduler = scheduler;
        this.timerScheduler = timerScheduler;
        this.scanSession = scanSession;
    }

    /**
     * @return true once the session has nothing more to do
     */
    public abstract boolean isDone();

    public abstract void onReset();

    public abstract void onExchange(byte[] command, byte[] response);

    public abstract void onStopRequested();

    public abstract void onCommandResult(CommandResult response);

    public TimerScheduler getTimerScheduler() {
        return timerScheduler;
    }

}

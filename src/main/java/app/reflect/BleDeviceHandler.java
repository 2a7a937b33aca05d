package app.reflect;

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction;
import com.assaabloy.seos.access.commands.CommandResult;

/**
 * BLE session implementation class.
 * <p/>
 * This class extends the abstract BleSessionHandler class and implements the abstract methods from that class.
 * Apart from forwarding a stop request to the timer scheduler, the callbacks do nothing.
 */
public class BleDeviceHandler extends BleSessionHandler {


    public BleDeviceHandler(BleSessionListener callback,
                            ReaderChannel keyStore,
                            AdvertiseConfigHolder settings,
                            OpeningTriggerAction request,
                            ReaderRegistry bleScanner,
                            BleContextProvider scheduler, TimerScheduler timerController, ScanSession scanSession) {
        super(callback, keyStore, settings, request, bleScanner, scheduler, timerController, scanSession);
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onExchange(byte[] command, byte[] response) {
    }

    @Override
    public void onStopRequested() {
        getTimerScheduler().requestStop();
    }

    @Override
    public void onCommandResult(CommandResult response) {

    }
}

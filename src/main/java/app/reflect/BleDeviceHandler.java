package app.reflect;

/**
 * BLE session implementation class.
 * <p/>
 * This class extends the abstract BleSessionBase class and implements the abstract methods from that class.
 * Apart from forwarding a stop request to the timer scheduler, the callbacks do nothing.
 */
public class BleDeviceHandler extends BleSessionBase {


    public BleDeviceHandler(BleLifecycleListener callback,
                            KeyStore keyStore,
                            ReaderSettings settings,
                            ScanRequest request,
                            DeviceSession bleScanner,
                            ReaderCallbacks scheduler, TimerController timerController, ScanSession scanSession) {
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

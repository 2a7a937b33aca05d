package app.reflect;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The named BLE worker thread: scanning, GATT sessions and their timers run on it.
 */
public class ScanSession implements BleContextProvider {
    private final HandlerThread thread;
    private final Handler handler;

    private ScanSession(HandlerThread thread) {
        this.thread = thread;
        this.handler = new Handler(thread.getLooper());
    }

    public static ScanSession create(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new ScanSession(thread);
    }

    public void execute(Runnable task) {
        handler.post(task);
    }

    @Override
    public void schedule(Runnable task, long delayMillis) {
        // Removing earlier posts of the same Runnable first means rescheduling restarts its delay
        // and only one run stays pending.
        handler.removeCallbacks(task);
        handler.postDelayed(task, delayMillis);
    }

    @Override
    public void cancel(Runnable task) {
        handler.removeCallbacks(task);
    }

    /**
     * Drops all pending work and runs {@code onStopped} on the thread.
     */
    public void stop(Runnable onStopped) {
        // A null token removes every pending callback and message of this handler, then onStopped
        // runs on the thread after work that is already running.
        handler.removeCallbacksAndMessages(null);
        handler.post(onStopped);
    }

    public void release() {
        // Work due before the quit still runs; delayed work is dropped, and later posts are not
        // run.
        thread.quitSafely();
    }
}

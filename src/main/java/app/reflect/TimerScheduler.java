/*
 * Holds four delayed timers (start, stop, resume and seek) and forwards each fired timer's type
 * and elapsed time to a single Listener. configure must be called before any request or release,
 * because it creates the timers and sets the listener. Requesting a timer that is already
 * scheduled throws TimerStateException. Releasing one that is not scheduled does nothing. The
 * request and release methods are synchronized on this instance.
 */
package app.reflect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimerScheduler implements ResultListener<TimedValue<TimeoutType>> {

    private static final Logger log = LoggerFactory.getLogger(TimerScheduler.class);
    private DelayedTask<TimedValue<TimeoutType>> resumeTimer;
    private DelayedTask<TimedValue<TimeoutType>> stopTimer;
    private DelayedTask<TimedValue<TimeoutType>> startTimer;
    private DelayedTask<TimedValue<TimeoutType>> seekTimer;
    private Listener<TimeoutType> listener;

    @Override
    public void onResult(TimedValue<TimeoutType> timedValue) {
        // Every DelayedTask is built with this object as its result listener, so each fired timer
        // arrives here carrying the TimeoutType it was scheduled for.
        listener.onElapsed(timedValue.getValue(), timedValue.getElapsed());
    }

    /**
     * Calling this again replaces the listener and all four timers without cancelling timers that
     * are already scheduled.
     */
    public void configure(BleContextProvider executor, Listener<TimeoutType> listener, long delayStart, long delayStop, long delayResume, long delaySeek) {
        this.listener = listener;
        this.startTimer = new DelayedTask<>(executor, this, delayStart, true);
        this.stopTimer = new DelayedTask<>(executor, this, delayStop, true);
        this.resumeTimer = new DelayedTask<>(executor, this, delayResume, true);
        this.seekTimer = new DelayedTask<>(executor, this, delaySeek, true);
    }

    private static void schedule(DelayedTask<TimedValue<TimeoutType>> timer, TimeoutType timeoutType) {
        if (!timer.isScheduled()) {
            // Pairs the timeout type with the timer's configured delay; for example, a start timer
            // built with a delayStart of 500 carries 500.
            TimedValue<TimeoutType> value = new TimedValue<>(timeoutType, timer.getDelayMillis());
            Object[] logArgs = new Object[]{timeoutType.label, value.hashCode(), timer.getDelayMillis()};
            timer.scheduleResult(value);
        } else {
            throw new TimerStateException(timeoutType.label + StringDecoder.decodeString("",
                    (char) (StringKey.key() ^ 0xaa99556f),
                    (char) (StringKey.key() ^ 0xaa9955b1),
                    (char) (StringSeed.seed() ^ 0xba093eba)), true);
        }
    }

    private static void releaseIfActive(DelayedTask<TimedValue<TimeoutType>> timer, TimeoutType timeoutType) {
        if (timer.isScheduled()) {
            String label = timeoutType.label;
            timer.cancel();
        }
    }

    public synchronized void requestResume() {
        schedule(this.resumeTimer, TimeoutType.RESUME);
    }

    public synchronized void requestSeek() {
        schedule(this.seekTimer, TimeoutType.SEEK);
    }

    public synchronized void requestStart() {
        schedule(this.startTimer, TimeoutType.START);
    }

    public synchronized void requestStop() {
        schedule(this.stopTimer, TimeoutType.STOP);
    }

    public synchronized void releaseResume() {
        releaseIfActive(this.resumeTimer, TimeoutType.RESUME);
    }

    public synchronized void releaseSeek() {
        releaseIfActive(this.seekTimer, TimeoutType.SEEK);
    }

    public synchronized void releaseStart() {
        releaseIfActive(this.startTimer, TimeoutType.START);
    }

    public synchronized void releaseStop() {
        releaseIfActive(this.stopTimer, TimeoutType.STOP);
    }

    /**
     * Each release takes the lock on its own, so another thread may request a timer between two of
     * these calls.
     */
    public void cancelAll() {
        releaseResume();
        releaseSeek();
        releaseStart();
        releaseStop();
    }

    public interface Listener<T> {
        void onElapsed(T value, long elapsed);
    }
}

/*
 * Detects a twist gesture from motion sensors and reports it through onTwistAndGoDetected.
 * registerListener picks one sensor: the gyroscope first, then the accelerometer, then gravity.
 * onSensorChanged routes each reading either to the gyroscope turn check or to the orientation
 * state machine in onSensorChangedAcc. Both paths keep their timing in the shared
 * significantRotationTimestamp field.
 */
package com.assaabloy.mobilekeys.api.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwistAndGoListener implements SensorEventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(TwistAndGoListener.class);
    private final TwistAndGoListenerCallback twistAndGoListenerCallback;
    private final SensorManager sensorManager;
    /**
     * Sensor timestamp, in nanoseconds, of the last significant gyroscope turn or orientation
     * step; it is set to 0 after a gyroscope detection.
     */
    private long significantRotationTimestamp;
    private long lastEventTimestamp = 0;
    private boolean significantRotationPositive;

    /**
     * Filtered gravity direction, stored normalised to unit length after each accelerometer or
     * gravity reading.
     */
    private float x = 0;
    private float y = 0;
    private float z = 0;

    /**
     * Holds one of the OPENING_STATE values: UNKNOWN, then READY in portrait, then STARTED after
     * turning to landscape.
     */
    private int openingState;

    private boolean listeningForMotions;

    // opening states and thresholds
    private static final int OPENING_STATE_UNKNOWN = 0;
    private static final int OPENING_STATE_READY = 1;
    private static final int OPENING_STATE_STARTED = 2;
    private static final int SIGNIFICANT_ROTATION_THRESHOLD = 5;
    private static final int GESTURE_MAX_DURATION = 750; /* ms */
    private static final int IDEAL_SCAN_INTERVAL = 200; /* ms */

    public TwistAndGoListener(TwistAndGoListenerCallback twistAndGoListenerCallback, Context context) {
        this.twistAndGoListenerCallback = twistAndGoListenerCallback;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Fires when two significant z-axis turns of opposite direction arrive within
     * GESTURE_MAX_DURATION. Example: a reading of 6 at 0 ms stores a positive turn. A reading of
     * -7 at 400 ms is under 750 ms and opposite, so the callback fires. The timestamp then resets
     * to 0, so the next turn is timed against zero rather than this one.
     */
    private void handleZAxisRotation(SensorEvent event) {
        // Readings less than 132 ms after the last accepted one are dropped before any turn is
        // judged.
        if (eventTimeDifferenceMillis(event.timestamp, lastEventTimestamp) < 132) {
            return;
        } else {
            lastEventTimestamp = event.timestamp;
        }

        if (Math.abs(event.values[2]) > SIGNIFICANT_ROTATION_THRESHOLD) {
            long timeSinceLastEvent = eventTimeDifferenceMillis(event.timestamp, significantRotationTimestamp);
            boolean positive = rotationDirectionPositive(event.values[2]);

            // timeSinceLastEvent > 0 rejects a reading whose timestamp is not after the stored
            // one.
            if (timeSinceLastEvent > 0 && timeSinceLastEvent < GESTURE_MAX_DURATION
                    && significantRotationPositive != positive) {
                twistAndGoListenerCallback.onTwistAndGoDetected();
                significantRotationPositive = positive;
                significantRotationTimestamp = 0;
            } else {
                significantRotationTimestamp = event.timestamp;
                significantRotationPositive = positive;
            }
        }
    }

    private boolean rotationDirectionPositive(float rotation) {
        return rotation > 0;
    }

    /**
     * TimeUnit.convert truncates the nanosecond difference to whole milliseconds.
     */
    private long eventTimeDifferenceMillis(long finalTimestampNanos, long prevTimestampNanos) {
        return TimeUnit.MILLISECONDS.convert(finalTimestampNanos - prevTimestampNanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                handleZAxisRotation(event);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                onSensorChangedAcc(event, OrientationConstants.ACCELEROMETER);
                break;
            case Sensor.TYPE_GRAVITY:
                onSensorChangedAcc(event, OrientationConstants.GRAVITY);
                break;
        }
    }

    /**
     * The listeningForMotions flag keeps repeated calls from registering twice. Only the first
     * sensor found in the fallback order is registered.
     */
    public synchronized void registerListener() {
        if (!listeningForMotions) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (sensor == null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (sensor == null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            }
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            listeningForMotions = true;
        }
    }

    public synchronized void unRegisterListener() {
        if (listeningForMotions) {
            sensorManager.unregisterListener(this);
            listeningForMotions = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // accuracy changes are not used
    }

    /**
     * Low-pass filters the reading with oc.alpha, normalises it, and steps a state machine.
     * Portrait sets READY; landscape within timeThreshold of READY sets STARTED; portrait again
     * within timeThreshold of STARTED fires the callback. Example with ACCELEROMETER: old x 0 and
     * new x 9.8 give 0.8*0 + 0.2*9.8 = 1.96.
     */
    public void onSensorChangedAcc(SensorEvent event, OrientationConstants oc) {
        x = oc.alpha * x + (1 - oc.alpha) * event.values[0];
        y = oc.alpha * y + (1 - oc.alpha) * event.values[1];
        z = oc.alpha * z + (1 - oc.alpha) * event.values[2];

        float norm = (float) Math.sqrt(x * x + y * y + z * z);
        x /= norm;
        y /= norm;
        z /= norm;

        // Elevation is the angle of the unit vector from the z axis. Outside 45 to 135 degrees,
        // gravity lies mostly along z, so the gesture restarts from UNKNOWN.
        int elevation = (int) Math.round(Math.toDegrees(Math.acos(z)));
        if (elevation < 45 || elevation > 135) {
            openingState = OPENING_STATE_UNKNOWN;
            return;
        }

        long timeSinceLastEvent = eventTimeDifferenceMillis(event.timestamp, significantRotationTimestamp);
        // Azimuth is the absolute angle of (x, y) from the y axis. x=0, y=1 gives 0, which counts
        // as portrait; x=1, y=0 gives 90, which is inside both landscape ranges.
        int azimuth = (int) Math.abs(Math.round(Math.toDegrees(Math.atan2(x, y))));

        if (azimuth < oc.portrait) {
            if (openingState == OPENING_STATE_STARTED && timeSinceLastEvent < oc.timeThreshold) {
                twistAndGoListenerCallback.onTwistAndGoDetected();
            }

            significantRotationTimestamp = event.timestamp;
            openingState = OPENING_STATE_READY;

        } else if (azimuth > oc.landscapeMin && azimuth < oc.landscapeMax) {
            if (openingState == OPENING_STATE_READY) {
                if (timeSinceLastEvent < oc.timeThreshold) {
                    openingState = OPENING_STATE_STARTED;
                    significantRotationTimestamp = event.timestamp;
                } else {
                    openingState = OPENING_STATE_UNKNOWN;
                }
            }
        } else {
            // Readings between the zones keep the current state unless they pass upsideDown, which
            // resets it.
            if (azimuth > oc.upsideDown) {
                openingState = OPENING_STATE_UNKNOWN;
            }
        }
    }

    /**
     * Per-sensor tuning. alpha is the weight kept from the previous vector, so GRAVITY at 0.0 uses
     * each reading unfiltered. The angle limits are degrees of azimuth, and timeThreshold is in
     * milliseconds.
     */
    private enum OrientationConstants {
        //alpha    portrait min max upsideDown timeThreshold
        GRAVITY(0.0f, 20, 60, 110, 145, 750),
        ACCELEROMETER(0.8f, 30, 40, 130, 145, 750);

        final private float alpha;
        final private int portrait;
        final private int landscapeMin;
        final private int landscapeMax;
        final private int upsideDown;
        final private long timeThreshold;

        OrientationConstants(float alpha, int portrait, int landscapeMin, int landscapeMax, int upsideDown, long timeThreshold) {
            this.alpha = alpha;
            this.portrait = portrait;
            this.landscapeMin = landscapeMin;
            this.landscapeMax = landscapeMax;
            this.upsideDown = upsideDown;
            this.timeThreshold = timeThreshold;
        }
    }
}

package com.assaabloy.mobilekeys.api.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Twist-and-go detection from gyroscope and accelerometer samples. */
@RunWith(RobolectricTestRunner.class)
public class TwistAndGoListenerTest {
    /**
     * Sensor timestamps are in nanoseconds, so a time in milliseconds is multiplied by this.
     */
    private static final long MS = 1_000_000L;
    /**
     * One unit of gravity in m/s², put on y for portrait and on x for landscape.
     */
    private static final float G = 9.8f;

    private int detections;
    private TwistAndGoListener listener;
    private final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void setUp() {
        // The callback only counts detections, so each test asserts how many gestures were seen.
        listener = new TwistAndGoListener(() -> detections++, RuntimeEnvironment.getApplication());
    }

    private void gyro(long millis, float zRate) {
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setTimestamp(millis * MS).setValues(new float[]{0f, 0f, zRate}).build());
    }

    private void acc(long millis, float x, float y) {
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(millis * MS).setValues(new float[]{x, y, 0f}).build());
    }

    @Test
    public void gyroscopeTwistBackAndForthIsDetectedOnce() {
        // 6 rad/s counts as a strong rotation; the z axis is the twist axis.
        gyro(1000, 6f);
        gyro(1100, 2f);   // under 132 ms after the last sample: skipped
        gyro(1300, -6f);  // direction flips within 750 ms
        assertEquals(1, detections);
        gyro(1500, 6f);   // starts a new gesture only
        assertEquals(1, detections);
    }

    @Test
    public void gyroscopeRotationsThatDoNotFlipInTimeAreNoTwist() {
        gyro(1000, 6f);
        gyro(1300, 7f);   // same direction
        gyro(2200, -6f);  // flips, but 900 ms after the last strong sample
        // 4 rad/s is below the threshold, so the threshold lies above 4 and at most 6.
        gyro(2500, 4f);   // too weak
        assertEquals(0, detections);
    }

    @Test
    public void accelerometerPortraitLandscapePortraitIsDetected() {
        // Portrait runs from 1000 to 1900 ms, landscape from 2000 to 2300 ms, and portrait again
        // from 2400 to 2600 ms, with samples 100 ms apart.
        long t = 1000;
        for (int i = 0; i < 10; i++, t += 100) {
            acc(t, 0f, G);
        }
        for (int i = 0; i < 4; i++, t += 100) {
            acc(t, G, 0f);
        }
        for (int i = 0; i < 3; i++, t += 100) {
            acc(t, 0f, G);
        }
        assertEquals(1, detections);
    }

    @Test
    public void registersTheGyroscopeWhenPresent() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The gyroscope must be added to the manager first, else there is nothing to register on.
        shadowOf(sensorManager).addSensor(gyroscope);
        listener.registerListener();
        assertTrue(shadowOf(sensorManager).hasListener(listener, gyroscope));
        listener.unRegisterListener();
        // The overload without a sensor checks every sensor, so this proves unregistering removed
        // the listener from all of them.
        assertEquals(false, shadowOf(sensorManager).hasListener(listener));
    }
}

/*
 * Robolectric test of pedestrian dead reckoning. Shadow sensors feed PdrManager fifty samples a
 * second of accelerometer magnitude and compass heading. The main looper is advanced 20 ms before
 * each sample so the clock moves with them, and every location the manager reports is collected.
 * Starting from a trilaterated location, a walk east must move the last reported position about 5
 * m east.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "io.prinedex.proximiiolibrary.stepdetection")   // its wall clock is the looper's clock
public class PdrManagerTest {
    final Application app = ApplicationProvider.getApplicationContext();
    final SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * The shadow lets the test register sensors and push events to every listener PdrManager has
     * registered.
     */
    final ShadowSensorManager sensors = shadowOf(manager);

    /** 20 ms of the device: an accelerometer sample of the given magnitude and a compass heading. */
    void sample(double magnitude, float heading) throws InterruptedException {
        // Idling the main looper first advances SystemClock, so each pair of events is stamped 20
        // ms after the previous pair.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        long now = SystemClock.elapsedRealtimeNanos();
        // All of the acceleration is put on the z axis, so its magnitude is exactly the given
        // value; the orientation event's first value is the azimuth in degrees.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                new float[] {0, 0, (float) magnitude}).setTimestamp(now).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                new float[] {heading, 0, 0}).setTimestamp(now).build());
    }

    @Test
    public void stepsFromTheSensorsMoveThePositionFromItsFix() throws InterruptedException {
        // The sensors are added before PdrManager is created, so getDefaultSensor finds them both
        // for the manager and in sample.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        List<Location> steps = new ArrayList<>();
        PdrManager pdr = new PdrManager(app, location -> { steps.add(location); return null; }, (sensor, accuracy) -> null);
        pdr.setPdrEnabled(true);
        Location fix = new Location("fix");
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        // The starting location is given before any sample, so the steps are measured from 60.17,
        // 24.94.
        pdr.evaluateLocation(fix, ProximiioGeofence.EventType.TRILATERATED);
        // Standing still for 2 s, then walking east for 5 s at two steps a second.
        for (int i = 0; i < 100; i++) sample(9.81, 90);
        // At 2 Hz and 50 samples a second, one period of the sine is 25 samples, so the 250
        // samples hold ten periods around gravity; nine reported locations are expected from them.
        for (int i = 0; i < 250; i++) sample(9.81 + 2 * Math.sin(2 * Math.PI * 2 * i * 0.02), 90);
        assertEquals(9, steps.size());
        Location last = steps.get(steps.size() - 1);
        float[] moved = new float[2];
        Location.distanceBetween(60.17, 24.94, last.getLatitude(), last.getLongitude(), moved);
        assertEquals(90, moved[1], 1);
        // distanceBetween writes the distance to moved[0] and the initial bearing to moved[1]. 5.0
        // m over nine steps is about 0.56 m a step, and a bearing of 90 is due east, matching the
        // heading fed in.
        assertEquals(5.0, moved[0], 0.5);
    }
}

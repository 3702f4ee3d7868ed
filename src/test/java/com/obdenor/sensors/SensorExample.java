/*
 * Drives one full SensorClass session on Robolectric and prints the results instead of asserting
 * them. A fake accelerometer, magnetic field sensor and barometer are registered first, then
 * SensorClass is built. Each id is probed and activated, one event is pushed per sensor, every
 * getter is read, and finally each id is deactivated. The output shows how SensorClass behaves for
 * sensors that are present and for one that is absent.
 */
package com.obdenor.sensors;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the game engine's part, which is not ours and is not rebuilt: it builds the Activity,
 * creates SensorClass with it and calls its public methods. Robolectric stands in for Android and
 * the device's sensors. Run it with: mvn -B test -Dtest=SensorExample
 */
@RunWith(RobolectricTestRunner.class)
public class SensorExample {
    @Test
    public void run() {
        // setup() brings the activity to the resumed state before its sensor service is used.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("package: " + activity.getPackageName());

        // The device: an accelerometer, a magnetic field sensor and a barometer.
        ShadowSensorManager device =
                shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setName("Example accelerometer");
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        device.addSensor(accelerometer);
        device.addSensor(magnetic);
        // All sensors are added before SensorClass is constructed so that its lookup finds them.
        device.addSensor(pressure);

        SensorClass sensors = new SensorClass(activity);
        // The gyroscope id is included although no gyroscope was added, so its line prints
        // unavailable and not activated.
        int[] ids = {SensorClass.TYPE_ACCELEROMETER, SensorClass.TYPE_MAGNETIC_FIELD,
                SensorClass.TYPE_PRESSURE, SensorClass.TYPE_GYROSCOPE};
        for (int id : ids) {
            // String concatenation runs left to right, so availability is queried before
            // ActivateSensor is called.
            System.out.println("sensor " + id + " available: " + sensors.isSensorAvailable(id)
                    + ", activated: " + sensors.ActivateSensor(id, SensorManager.SENSOR_DELAY_GAME));
        }
        System.out.println("accelerometer name: " + sensors.getName(SensorClass.TYPE_ACCELEROMETER));

        // Events go only to listeners registered for each sensor, so activation above must come
        // first.
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 6.9f, 6.9f}).build(), accelerometer);
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {22, 5, -40}).build(), magnetic);
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[] {900}).build(), pressure);

        int acc = SensorClass.TYPE_ACCELEROMETER;
        System.out.println("accelerometer: " + sensors.getValueX(acc) + ", " + sensors.getValueY(acc)
                + ", " + sensors.getValueZ(acc) + " (first value: " + sensors.gotFirstValue(acc) + ")");
        // Read after both the accelerometer and magnetic events, so the orientation is computed
        // from real readings.
        System.out.println("orientation available: " + sensors.orientationAvailable()
                + "; X " + sensors.getOrientationX() + ", Y " + sensors.getOrientationY()
                + ", Z " + sensors.getOrientationZ());
        // getQuaternionX runs first in this expression and stores the vector, and the Y, Z and W
        // getters read that stored state. For (0.1, 0.5, 0.7), W is sqrt(1 − 0.75) = 0.5.
        System.out.println("quaternion of (0.1, 0.5, 0.7): X " + sensors.getQuaternionX(0.1f, 0.5f, 0.7f)
                + ", Y " + sensors.getQuaternionY() + ", Z " + sensors.getQuaternionZ()
                + ", W " + sensors.getQuaternionW());
        float hPa = sensors.getValueX(SensorClass.TYPE_PRESSURE);
        // With 900 hPa and a sea-level reference of 1013.25 hPa, the altitude comes out near 988.6
        // m.
        System.out.println("pressure " + hPa + " hPa: altitude " + sensors.getAltitude(1013.25f, hPa) + " m");
        System.out.println("window rotation: " + sensors.getWindowRotation());

        sensors.toastIt("Merry Christmas!");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        // The gyroscope, which was never activated, is deactivated too, so its result shows how
        // that case is reported.
        for (int id : ids) {
            System.out.println("sensor " + id + " deactivated: " + sensors.DeactivateSensor(id));
        }
    }
}

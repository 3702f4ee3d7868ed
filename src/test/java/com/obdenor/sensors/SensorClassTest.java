/*
 * Unit tests for SensorClass that run on Robolectric, with a shadow sensor manager standing in for
 * the device's sensors. Each test adds shadow sensors first, then builds a SensorClass from the
 * activity, then activates sensors and pushes events through the shadow. The getters are then
 * checked against known values. Sensors must be added before the SensorClass is constructed,
 * because each test relies on the constructor seeing the sensors already present.
 */
package com.obdenor.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SensorClassTest {
    private Activity activity;
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so system services can be
        // fetched from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow of the activity's SensorManager lets the tests register fake sensors and
        // deliver events to whatever listeners SensorClass registers.
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
    }

    private Sensor addSensor(int type) {
        // Creates a Sensor of the given platform type without any hardware behind it.
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        // Delivered only to listeners registered for this sensor, as the device does.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    /**
     * Float readings are compared within 1e-4, so values like -9.8 that are not exact in binary
     * still match.
     */
    private static void assertValues(SensorClass sc, int id, float x, float y, float z) {
        assertEquals(x, sc.getValueX(id), 1e-4f);
        assertEquals(y, sc.getValueY(id), 1e-4f);
        assertEquals(z, sc.getValueZ(id), 1e-4f);
    }

    @Test
    public void findsTheDevicesSensors() {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        SensorClass sc = new SensorClass(activity);
        assertTrue(sc.isSensorAvailable(SensorClass.TYPE_ACCELEROMETER));
        assertFalse(sc.isSensorAvailable(SensorClass.TYPE_GYROSCOPE));
        assertFalse(sc.isSensorAvailable(99));
    }

    @Test
    public void activatesASensorAndReadsIt() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor pressure = addSensor(Sensor.TYPE_PRESSURE);
        SensorClass sc = new SensorClass(activity);
        int id = SensorClass.TYPE_ACCELEROMETER;

        assertTrue(sc.ActivateSensor(id, SensorManager.SENSOR_DELAY_GAME));
        assertFalse(sc.gotFirstValue(id));
        // Before any event arrives, the test expects the readings -5, -6, -7 and gotFirstValue
        // false.
        assertValues(sc, id, -5, -6, -7);
        send(accelerometer, 1, 2, 3);
        // Only the latest event is kept: after (1, 2, 3) then (0.5, -9.8, 4), the getters return
        // the second triple.
        send(accelerometer, 0.5f, -9.8f, 4);
        assertTrue(sc.gotFirstValue(id));
        assertValues(sc, id, 0.5f, -9.8f, 4);

        // A pressure sensor reports one value.
        assertTrue(sc.ActivateSensor(SensorClass.TYPE_PRESSURE, SensorManager.SENSOR_DELAY_NORMAL));
        send(pressure, 900);
        assertTrue(sc.gotFirstValue(SensorClass.TYPE_PRESSURE));
        assertEquals(900, sc.getValueX(SensorClass.TYPE_PRESSURE), 1e-4f);

        // No gyroscope was added, so activation fails and returns false.
        assertFalse(sc.ActivateSensor(SensorClass.TYPE_GYROSCOPE, SensorManager.SENSOR_DELAY_GAME));
        assertFalse(sc.ActivateSensor(99, SensorManager.SENSOR_DELAY_GAME));
        // For an id SensorClass does not know, the test expects -1 rather than an exception.
        assertEquals(-1, sc.getValueX(99), 0);
    }

    @Test
    public void deactivatedSensorKeepsItsLastReading() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        SensorClass sc = new SensorClass(activity);
        int id = SensorClass.TYPE_ACCELEROMETER;
        sc.ActivateSensor(id, SensorManager.SENSOR_DELAY_GAME);
        send(accelerometer, 1, 2, 3);

        assertTrue(sc.DeactivateSensor(id));
        // DeactivateSensor unregistered the listener, so this event reaches nothing and the
        // earlier (1, 2, 3) stays.
        send(accelerometer, 7, 8, 9);
        assertValues(sc, id, 1, 2, 3);
    }

    @Test
    public void describesASensor() {
        ShadowSensor accelerometer = shadowOf(addSensor(Sensor.TYPE_ACCELEROMETER));
        accelerometer.setName("Test accelerometer");
        accelerometer.setMaximumRange(39.2f);
        accelerometer.setMinDelay(5000);
        SensorClass sc = new SensorClass(activity);
        int id = SensorClass.TYPE_ACCELEROMETER;

        assertEquals("Test accelerometer", sc.getName(id));
        // A delta of 0 is used because the float set on the shadow is expected back unchanged.
        assertEquals(39.2f, sc.getMaximumRange(id), 0);
        assertEquals(5000, sc.getMinDelay(id));
        int missing = SensorClass.TYPE_GYROSCOPE;
        // For a sensor the device lacks, the describing getters return an empty name and zeros.
        assertEquals("", sc.getName(missing));
        assertEquals(0, sc.getMaximumRange(missing), 0);
        assertEquals(0, sc.getMinDelay(missing));
    }

    @Test
    public void ambientTemperatureIdReadsTheTemperatureSensor() {
        // SensorClass.TYPE_AMBIENT_TEMPERATURE must pick the platform's ambient temperature
        // sensor, while the humidity id stays unavailable because no such sensor was added.
        Sensor thermometer = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        SensorClass sc = new SensorClass(activity);
        int id = SensorClass.TYPE_AMBIENT_TEMPERATURE;

        assertTrue(sc.isSensorAvailable(id));
        assertFalse(sc.isSensorAvailable(SensorClass.TYPE_RELATIVE_HUMIDITY));
        assertTrue(sc.ActivateSensor(id, SensorManager.SENSOR_DELAY_NORMAL));
        send(thermometer, 21.5f);
        assertEquals(21.5f, sc.getValueX(id), 1e-4f);
    }

    @Test
    public void computesOrientationFromAccelerometerAndMagneticField() {
        // Built before any sensor is added, this instance reports orientation as unavailable and
        // its angles as 0.
        SensorClass fresh = new SensorClass(activity);
        assertFalse(fresh.orientationAvailable());
        assertEquals(0, fresh.getOrientationY(), 0);
        assertEquals(0, fresh.getOrientationZ(), 0);

        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // A second instance is needed because sensor lookup happens in the constructor.
        SensorClass sc = new SensorClass(activity);
        assertTrue(sc.orientationAvailable());
        sc.ActivateSensor(SensorClass.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
        sc.ActivateSensor(SensorClass.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_GAME);
        // Gravity (5, 5, 0) and field (-6, -6, 2) give the rotation matrix rows
        // H = (-1, 1, 0)/sqrt(2), M = (0, 0, 1), A = (1, 1, 0)/sqrt(2), so azimuth
        // atan2(H.y, M.y) = pi/2, pitch asin(-A.y) = -pi/4 and roll atan2(-A.x, A.z) = -pi/2.
        send(accelerometer, 5, 5, 0);
        // The magnetic event is sent after the accelerometer event, so both readings are present
        // when orientation is computed.
        send(magnetic, -6, -6, 2);

        assertEquals(Math.PI / 2, sc.getOrientationX(), 1e-4);
        assertEquals(-Math.PI / 4, sc.getOrientationY(), 1e-4);
        assertEquals(-Math.PI / 2, sc.getOrientationZ(), 1e-4);
    }

    @Test
    public void buildsAQuaternionFromARotationVector() {
        SensorClass sc = new SensorClass(activity);
        assertEquals(0.1f, sc.getQuaternionX(0.1f, 0.5f, 0.7f), 1e-6f);
        assertEquals(0.5f, sc.getQuaternionY(), 1e-6f);
        assertEquals(0.7f, sc.getQuaternionZ(), 1e-6f);
        // W = sqrt(1 - 0.01 - 0.25 - 0.49)
        assertEquals(0.5f, sc.getQuaternionW(), 1e-6f);

        // With (1, 1, 0) the sum 1 − 1 − 1 − 0 is −1, and the test expects W to be clamped to 0
        // rather than NaN.
        sc.getQuaternionX(1, 1, 0);
        assertEquals(0, sc.getQuaternionW(), 0);
    }

    @Test
    public void computesAltitudeFromPressure() {
        SensorClass sc = new SensorClass(activity);
        // The expected 988.6 m agrees with the standard-atmosphere formula 44330 × (1 −
        // (p/p0)^(1/5.255)): 900/1013.25 ≈ 0.8882, to the power 1/5.255 ≈ 0.9777, and 44330 ×
        // 0.0223 ≈ 988.6.
        assertEquals(988.6f, sc.getAltitude(1013.25f, 900f), 0.1f);
    }

    @Test
    public void windowRotationFollowsTheDisplay() {
        SensorClass sc = new SensorClass(activity);
        // Reads the package-visible mWindowManager field directly, so the shadow display is the
        // same one SensorClass queries.
        ShadowDisplay display = shadowOf(sc.mWindowManager.getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        assertEquals(Surface.ROTATION_90, sc.getWindowRotation());
    }

    @Test
    public void toastsAMessage() {
        new SensorClass(activity).toastIt("Hello, Santa");
        assertEquals("Hello, Santa", ShadowToast.getTextOfLatestToast());
        // The toast is expected to use the long duration.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}

/*
 * Wraps the Android SensorManager so callers can query and read sensors by platform type number.
 * The constructor gives each tracked type a SensorData slot that holds the device's default sensor
 * and its latest three values. ActivateSensor registers the one shared listener for a type, and
 * onSensorChanged then copies each event's values into that slot for getValueX, getValueY and
 * getValueZ to read. Orientation is computed from the cached accelerometer and magnetic-field
 * values. The quaternion and altitude methods only compute from numbers the caller passes in. The
 * orientation and quaternion getters share cached arrays, so their X getter must be called before
 * the others.
 */
package com.obdenor.sensors;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class SensorClass
{
    private Activity mActivity = null;

    public WindowManager mWindowManager = null;

	public SensorManager mSensorManager;

    /**
     * Holds one slot per sensor type: sensor stays null when the device lacks that type, and
     * gotFirstValue tells real readings apart from the starting values.
     */
    private class SensorData {
        Sensor sensor;
        float[] values = new float[3];
        boolean gotFirstValue = false;
    }

    /**
     * Keyed by platform sensor type. Only the keys added in the constructor exist, so every
     * accessor rejects any other id.
     */
    private HashMap<Integer, SensorData> map = new HashMap<Integer, SensorData>();

    public static int TYPE_ACCELEROMETER = 1;
    public static int TYPE_MAGNETIC_FIELD = 2;
    public static int TYPE_ORIENTATION = 3;
    public static int TYPE_GYROSCOPE = 4;
    public static int TYPE_LIGHT = 5;
    public static int TYPE_PRESSURE = 6;
    public static int TYPE_TEMPERATURE = 7;
    public static int TYPE_PROXIMITY = 8;
    public static int TYPE_GRAVITY = 9;
    public static int TYPE_LINEAR_ACCELERATION = 10;
    public static int TYPE_ROTATION_VECTOR = 11;
    public static int TYPE_AMBIENT_TEMPERATURE = 13;
    public static int TYPE_RELATIVE_HUMIDITY = 12;

    public SensorClass(Activity activity)
    {
        mActivity = activity;
		mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        map.put(Sensor.TYPE_ACCELEROMETER, new SensorData());
        map.put(Sensor.TYPE_MAGNETIC_FIELD, new SensorData());
        map.put(Sensor.TYPE_ORIENTATION, new SensorData());
        map.put(Sensor.TYPE_GYROSCOPE, new SensorData());
        map.put(Sensor.TYPE_LIGHT, new SensorData());
        map.put(Sensor.TYPE_PRESSURE, new SensorData());
        map.put(Sensor.TYPE_TEMPERATURE, new SensorData());
        map.put(Sensor.TYPE_PROXIMITY, new SensorData());
        // These types use the class's own constants, which carry the platform's numbers. For any
        // type the device lacks, getDefaultSensor returns null, and every accessor then falls back
        // to its default value.
        map.put(TYPE_GRAVITY, new SensorData());
        map.put(TYPE_LINEAR_ACCELERATION, new SensorData());
        map.put(TYPE_ROTATION_VECTOR, new SensorData());
        map.put(TYPE_AMBIENT_TEMPERATURE, new SensorData());
        map.put(TYPE_RELATIVE_HUMIDITY, new SensorData());
        // Each slot's values start as the triple -5, -6, -7, which the value getters return until
        // the first event arrives.
        for (Map.Entry<Integer, SensorData> pair : map.entrySet()) {
            SensorData data = pair.getValue();
            data.sensor = mSensorManager.getDefaultSensor(pair.getKey());
            data.values = new float[3];
            data.values[0] = -5;
            data.values[1] = -6;
            data.values[2] = -7;
        }
    }

    /**
     * Shows msg as a long toast built with the application context.
     */
    public void toastIt(String msg)
    {
        Toast.makeText(mActivity.getApplicationContext(),
                msg, Toast.LENGTH_LONG).show();
    }

    /**
     * interval goes straight to registerListener as the sampling delay. Returns false for an
     * untracked type or a missing sensor, and true once the listener is registered. Every
     * activated type shares one listener, which routes each event into the map by its type.
     */
    public boolean ActivateSensor(int id, int interval) {
        if (!map.containsKey(id)) return false;
        if (map.get(id).sensor == null) return false;
        mSensorManager.registerListener(mSensorEventListener, map.get(id).sensor, interval);
        return true;
    }

    /**
     * Unregisters only this type's sensor, so other activated sensors keep reporting.
     */
    public boolean DeactivateSensor(int id) {
        if (!map.containsKey(id)) return false;
        if (map.get(id).sensor == null) return false;
        mSensorManager.unregisterListener(mSensorEventListener, map.get(id).sensor);
        return true;
    }

    public float getMaximumRange(int id)
	{
        if (!map.containsKey(id)) return 0;
        if (map.get(id).sensor == null) return 0;
        return map.get(id).sensor.getMaximumRange();
	}

    public int getMinDelay(int id)
	{
        if (!map.containsKey(id)) return 0;
        if (map.get(id).sensor == null) return 0;
        return map.get(id).sensor.getMinDelay();
	}

    public String getName(int id)
	{
        if (!map.containsKey(id)) return "";
        if (map.get(id).sensor == null) return "";
        return map.get(id).sensor.getName();
	}
	
	public float getPower(int id)
	{
        if (!map.containsKey(id)) return 0;
        if (map.get(id).sensor == null) return 0;
		return map.get(id).sensor.getPower();
	}

	public float getResolution(int id)
	{
        if (!map.containsKey(id)) return 0;
        if (map.get(id).sensor == null) return 0;
		return map.get(id).sensor.getResolution();
	}

	public String getVendor(int id)
	{
        if (!map.containsKey(id)) return "";
        if (map.get(id).sensor == null) return "";
        return map.get(id).sensor.getVendor();
	}

	public int getVersion(int id)
	{
        if (!map.containsKey(id)) return 0;
        if (map.get(id).sensor == null) return 0;
        return map.get(id).sensor.getVersion();
	}
	
	/**
	 * Gives the default display's rotation, not a value from any sensor.
	 */
	public int getWindowRotation()
	{
        return mWindowManager.getDefaultDisplay().getOrientation();
	}

    /**
     * p0 is the sea-level pressure and p the measured pressure, in the same unit.
     */
    public float getAltitude(float p0, float p) {
        return computeAltitude(p0, p);
    }

//accel & magnet
    private float[] orientationValues = new float[3];
    protected void onResume() {
    }

    protected void onPause() {
    }

    /**
     * Builds a new array on each call. If either sensor is missing, the array stays all zeros.
     * Otherwise it holds azimuth, pitch and roll in radians from SensorManager.getOrientation,
     * based on whatever values are cached, including the starting values before any event.
     */
    public float[] getOrientation() {
        final float[] rotationMatrix = new float[16];
        final float[] inclinationMatrix = new float[16];
        final float[] azimuthAnglesVector = new float[3];
        if (map.get(Sensor.TYPE_ACCELEROMETER).sensor != null &&
            map.get(Sensor.TYPE_MAGNETIC_FIELD).sensor != null) {
            SensorManager.getRotationMatrix(rotationMatrix,
                    inclinationMatrix,
                    map.get(Sensor.TYPE_ACCELEROMETER).values,
                    map.get(Sensor.TYPE_MAGNETIC_FIELD).values);
            SensorManager.getOrientation(rotationMatrix, azimuthAnglesVector);
        }

        return azimuthAnglesVector;
    }

    // Refreshes the cached orientation; the Y and Z getters read that cache.
    public float getOrientationX() {
        orientationValues = getOrientation();
        return orientationValues[0];
    }

    public float getOrientationY() {
        // Gives 0 until getOrientationX has filled the cache.
        return orientationValues[1];
    }

    public float getOrientationZ() {
        return orientationValues[2];
    }

    /**
     * Uses the same test that getOrientation uses to decide whether to compute anything.
     */
    public boolean orientationAvailable() {
        return (map.get(Sensor.TYPE_ACCELEROMETER).sensor != null &&
                map.get(Sensor.TYPE_MAGNETIC_FIELD).sensor != null);
    }

    /**
     * Treats the three inputs as the vector part of a unit quaternion and returns it in the order
     * w, x, y, z. For example, (0.6, 0, 0) gives w = sqrt(1 - 0.36) = 0.8, so the result is [0.8,
     * 0.6, 0, 0].
     */
    public float[] getQuaternion(final float accX, final float accY, final float accZ) {

        float[] values = {accX, accY, accZ};
        float[] quaternionValues = new float[4];
        getQuaternionFromVector(quaternionValues, values);

        return quaternionValues;
    }

    // Refreshes the cached quaternion; the Y, Z and W getters read that cache.
    public float getQuaternionX(final float accX, final float accY, final float accZ) {
        quaternionValues = getQuaternion(accX, accY, accZ);
        return quaternionValues[1];
    }

    /**
     * Reads index 2 of the cached quaternion, which stays 0 until getQuaternionX has run.
     */
    public float getQuaternionY() {
        return quaternionValues[2];
    }

    public float getQuaternionZ() {
        return quaternionValues[3];
    }

    public float getQuaternionW() {
        return quaternionValues[0];
    }

	/**
	 * A four-element input supplies w directly as its last element. Otherwise w is set so that the
	 * squares of all four parts add up to 1. When the vector's squared length is 1 or more, w is
	 * clamped to 0 instead of taking the root of a negative number; for example, (1, 0, 0) gives w
	 * = 0.
	 */
	private static void getQuaternionFromVector(float[] Q, float[] rotationVector)
	{
		if (rotationVector.length == 4)
			Q[0] = rotationVector[3];
		else
		{
			Q[0] = 1 - rotationVector[0] * rotationVector[0] - rotationVector[1] * rotationVector[1] - rotationVector[2] * rotationVector[2];
			Q[0] = Q[0] > 0.0f ? (float) Math.sqrt(Q[0]) : 0;
		}
		Q[1] = rotationVector[0];
		Q[2] = rotationVector[1];
		Q[3] = rotationVector[2];
	}

	/**
	 * Applies the standard barometric formula, whose result is in meters: 44330 × (1 −
	 * (p/p0)^(1/5.255)). Equal pressures give 0. With p0 = 1013.25 and p = 900, the ratio is
	 * 0.8882, raised to 0.1903 it is 0.9777, and 44330 × 0.0223 gives about 989 m.
	 */
	private static float computeAltitude(float seaLevelPressure, float pressure)
    {
		return (1.f - (float) Math.pow(pressure / seaLevelPressure, 1.0f / 5.255f)) * 44330.0f;
    }

    /**
     * Starts as zeros, so getQuaternionY, getQuaternionZ and getQuaternionW return 0 before the
     * first getQuaternionX call.
     */
    private float[] quaternionValues = new float[4];

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();
            // Events of untracked types are ignored. The values that the event carries are copied,
            // up to three: light, pressure, proximity, temperature and humidity events carry one.
            if (map.containsKey(sensorType)) {
                SensorData data = map.get(sensorType);
                // Set on the first event and never cleared, not even by DeactivateSensor.
                if (!data.gotFirstValue) {
                    data.gotFirstValue =true;
                }
                System.arraycopy(event.values, 0, data.values, 0, Math.min(3, event.values.length));

            }
        }
    };

    public boolean isSensorAvailable(int id) {
        return map.containsKey(id) && map.get(id).sensor != null;
    }

    /**
     * Once true, it stays true after deactivation, and the values keep the last reading.
     */
    public boolean gotFirstValue(int id) {
        if (!map.containsKey(id)) return false;
        return map.get(id).gotFirstValue;
    }

    /**
     * Returns -1 for an untracked id. A tracked type whose sensor is missing returns its starting
     * value (-5 here, -6 for Y and -7 for Z) rather than -1.
     */
    public float getValueX(int id) {
        if (!map.containsKey(id)) return -1;
        return map.get(id).values[0];
    }

    public float getValueY(int id) {
        if (!map.containsKey(id)) return -1;
        return map.get(id).values[1];
    }

    public float getValueZ(int id) {
        if (!map.containsKey(id)) return -1;
        return map.get(id).values[2];
    }
}

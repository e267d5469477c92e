package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and the rotation vector while the game is resumed; each frame
 * sendData hands the latest reading to the engine. Orientation angles are in radians.
 */
public class NuoAccelerometerManager
{
	private static SensorManager sSensorManager = null;
	private static final float[] sAcceleration = new float[3];
	private static final float[] sOrientation = new float[3];

	private static final SensorEventListener sListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			synchronized (sAcceleration) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					System.arraycopy(event.values, 0, sAcceleration, 0, 3);
				} else {
					float[] rotation = new float[9];
					SensorManager.getRotationMatrixFromVector(rotation, event.values);
					// Gives azimuth (yaw), pitch and roll, in that order.
					SensorManager.getOrientation(rotation, sOrientation);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public static void onCreate(Activity activity)
	{
		sSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	}

	public static void onPause()
	{
		sSensorManager.unregisterListener(sListener);
	}

	/**
	 * A device without one of the sensors keeps zeros for its values.
	 */
	public static void onResume()
	{
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR }) {
			Sensor sensor = sSensorManager.getDefaultSensor(type);
			if (sensor != null) {
				sSensorManager.registerListener(sListener, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	public static void sendData()
	{
		synchronized (sAcceleration) {
			NuoApplicationJNI.setAccelerometerData(sAcceleration[0], sAcceleration[1], sAcceleration[2],
					sOrientation[0], sOrientation[1], sOrientation[2]);
		}
	}
}

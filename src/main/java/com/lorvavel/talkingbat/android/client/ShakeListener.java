/*
 * Turns raw accelerometer readings into shake callbacks. The constructor registers with the sensor
 * service at game rate. Each reading is checked against the threshold, and a hit calls the
 * OnShakeListener that was set. stopListening unregisters, and the object has no way to register
 * again.
 */
package com.lorvavel.talkingbat.android.client;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer from construction until stopListening and calls onShake when the
 * acceleration beyond gravity reaches the threshold of TalkingBattery.SHAKER_SENSITIVITY, read at
 * each reading: 0 (lightest) needs 2 m/s^2, each step 2 more, up to 20 at 9 (hardest).
 */
public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		public void onShake();
	}

	private SensorManager mSensorMgr;
	private OnShakeListener mShakeListener;

	public ShakeListener(Context context) {
		mSensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensorMgr.registerListener(this, mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Must be called before a reading strong enough to count arrives, because onSensorChanged
	 * calls the listener without a null check.
	 */
	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	public void stopListening() {
		mSensorMgr.unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// The absolute value means readings well below gravity count as well. A reading of (0, 0,
		// 0) gives 9.81, which reaches the threshold of 8 at sensitivity 3 but not the threshold
		// of 10 at sensitivity 4.
		double force = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
		if (force >= 2 * (TalkingBattery.SHAKER_SENSITIVITY + 1)) {
			mShakeListener.onShake();
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}

/*
 * Base for heart rate sensors that hands each received heart rate to the registered SensorListener
 * on the main thread and logs the value through SensorImpl's log listener.
 */
package com.torritix.myetraining.sensor.shared;

import android.content.Context;
import android.os.Handler;

import com.torritix.myetraining.sensor.HeartRateSensor;

/**
 * Implementation of heart rate sensors
 */
public abstract class HeartRateSensorImpl extends SensorImpl implements HeartRateSensor {

	protected HeartRateSensorImpl(long userId, Context context) {
		super(userId, context);
	}

	/**
	 * Notifies that a heart rate measure has been received
	 * 
	 * @param heartRate
	 */
	protected void notifyHeartRateChanged(final int heartRate) {
		// Posting to the main looper lets subclasses call this from any thread, and the listener
		// is fetched only when the runnable runs.
		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SensorListener sensorListener = getSensorListener();
				if (sensorListener != null) {
					sensorListener.onHeartRateChanged(heartRate, HeartRateSensorImpl.this);
				}
				log("Ricevuta frequenza cardiaca: " + heartRate);
			}
		});
	}

}

/*
 * Base for cadence sensors that hands each decoded cadence value to the registered SensorListener
 * on the main thread and logs it through SensorImpl's log listener.
 */
package com.torritix.myetraining.sensor.shared;

import android.content.Context;
import android.os.Handler;

import com.torritix.myetraining.sensor.CadenceSensor;

/**
 * Implementation of Cadence sensors
 */
public abstract class CadenceSensorImpl extends SensorImpl implements CadenceSensor {

	protected CadenceSensorImpl(long userId, Context context) {
		super(userId, context);
	}

	/**
	 * Notifies that a cadence data has been received
	 * 
	 * @param currentCadence
	 */
	protected void notifyCadenceChanged(final int currentCadence) {
		// Posting to the main looper lets subclasses call this from any thread, and the listener
		// is read only when the runnable runs.
		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SensorListener sensorListener = getSensorListener();
				if (sensorListener != null) {
					sensorListener.onCadenceChanged(currentCadence, CadenceSensorImpl.this);
				}
				log("Ricevuta cadenza: " + currentCadence);
			}
		});
	}

}

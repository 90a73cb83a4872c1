/*
 * Package-private base for all sensors that holds the user id, the application context and two
 * listeners. It reads user, trainer and parameters from the database helpers on each call and
 * posts disconnection events to the main thread. Subclasses deliver readings through
 * getSensorListener and diagnostics through log.
 */
package com.torritix.myetraining.sensor.shared;

import android.content.Context;
import android.os.Handler;

import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.Sensor;

abstract class SensorImpl implements Sensor {

	private final long userId;
	private final Context context;
	private LogListener logListener;
	private SensorListener listener;

	protected SensorImpl(long userId, Context context) {
		this.userId = userId;
		// Keeping the application context stops the sensor from holding on to an Activity or other
		// short-lived context for its whole lifetime.
		this.context = context.getApplicationContext();
	}

	/**
	 * @return the application context
	 */
	protected final Context getContext() {
		return context;
	}

	/**
	 * Notifies that the connection has been closed
	 */
	protected void notifyDisconnection() {
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SensorListener sensorListener = getSensorListener();
				if (sensorListener != null) {
					sensorListener.onDisconnected(SensorImpl.this);
				}
			}
		});
	}

	/** {@inheritDoc} */
	public SensorListener getSensorListener() {
		return listener;
	}
	
	/**
	 * @return the {@link Trainer}
	 */
	protected Trainer getTrainer() {
		TrainerHelper trainerHelper = TrainerHelper.getInstance(context);
		User user = getUser();
		// When there is no user record, trainer id 0 is passed to the helper instead of failing.
		return trainerHelper.getTrainer(user == null ? 0 : user.getTrainerId());
	}

	/**
	 * @return the {@link User}
	 */
	protected User getUser() {
		return UserHelper.getInstance(context).getUser(userId);
	}

	/**
	 * @return the {@link Parameters}
	 */
	protected Parameters getParameters() {
		return ParametersHelper.getInstance(context).getParameters(userId);
	}

	/**
	 * Logs a message
	 * 
	 * @param message
	 */
	public void log(String message) {
		// Copying the field to a local means a listener cleared by another thread between the
		// check and the call is never dereferenced as null.
		LogListener logListener = this.logListener;
		if (logListener != null) {
			// Every message is tagged "SENSOR".
			logListener.onLog(message, "SENSOR");
		}
	}

	/**
	 * Sets a listener to log messages
	 * 
	 * @param logListener
	 */
	public void setLogListener(LogListener logListener) {
		this.logListener = logListener;
	}

	/** {@inheritDoc} */
	public void setSensorListener(SensorListener listener) {
		this.listener = listener;
	}

}

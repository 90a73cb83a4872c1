/*
 * Base for sensor factories that keeps a user id and context and loads that user's record,
 * parameters and trainer from the database helpers on each call, with no caching.
 */
package com.torritix.myetraining.sensor.shared;

import android.content.Context;

import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.SensorFactory;

/**
 * Factory for {@link com.torritix.myetraining.sensor.Sensor}s
 */
public abstract class SensorFactoryImpl implements SensorFactory {

	private final long userId;
	private final Context context;

	protected SensorFactoryImpl(long userId, Context context) {
		this.userId = userId;
		// The context is kept as passed, unlike SensorImpl, which keeps the application context.
		this.context = context;
	}

	/**
	 * @return  the {@link Parameters}
	 */
	protected Parameters getParameters() {
		return ParametersHelper.getInstance(context).getParameters(userId);
	}

	/**
	 * @return the context
	 */
	protected Context getContext() {
		return context;
	}

	/**
	 * @return the {@link User}
	 */
	protected User getUser() {
		return UserHelper.getInstance(context).getUser(userId);
	}
	
	/**
	 * @return the {@link Trainer}
	 */
	protected Trainer getTrainer() {
		// Expects getUser to return a user, and unlike SensorImpl and SensorScannerImpl there is
		// no fallback to trainer id 0.
		return TrainerHelper.getInstance(getContext()).getTrainer(getUser().getTrainerId());
	}

	
}

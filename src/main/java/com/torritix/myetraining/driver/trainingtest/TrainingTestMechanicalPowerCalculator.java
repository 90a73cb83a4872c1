/*
 * Training-test calculator that displays power interpolated from the speed of the last
 * calculatePower call and the current level, not the fixed value.
 */
package com.torritix.myetraining.driver.trainingtest;

import android.content.Context;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class TrainingTestMechanicalPowerCalculator extends TrainingTestPowerCalculator {

	public TrainingTestMechanicalPowerCalculator(Trainer trainer, Parameters parameters, final Context context) {
		super(trainer, parameters, context);
	}

	@Override
	public int calculatePowerToShow() {
		return getInterpolator().interpolateFromLevel(speed, getLevel());
	}
}

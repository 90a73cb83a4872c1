/*
 * Training-test calculator whose power is just the configured fixed value; the speed is only
 * stored for subclasses, and the display returns the last computed power.
 */
package com.torritix.myetraining.driver.trainingtest;

import android.content.Context;

import com.torritix.myetraining.driver.calculators.PowerCalculatorImpl;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class TrainingTestPowerCalculator extends PowerCalculatorImpl {

	double speed;

	/**
	 * Zero until calculatePower is first called.
	 */
	private int power;

	public TrainingTestPowerCalculator(Trainer trainer, Parameters parameters, final Context context) {
		super(trainer, parameters, context);
	}

	@Override
	public int calculatePower(double speed) {
		this.speed = speed;
		power = getFixedValue();
		return this.power;
	}

	@Override
	public int calculatePowerToShow() {
		return power;
	}
}

/*
 * Training-test calculator that, for ANT_FE or BTLE_TRAINER sensors, uses the parent's fixed-value
 * power unchanged; for any other sensor it passes the speed and that power to RealUtil and shows
 * RealUtil's display value.
 */
package com.torritix.myetraining.driver.trainingtest;

import android.content.Context;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.driver.calculators.RealUtil;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class TrainingTestRealPowerCalculator extends TrainingTestPowerCalculator {

	private RealUtil realUtil;

	public TrainingTestRealPowerCalculator(Trainer trainer, Parameters parameters, final Context context) {
		super(trainer, parameters, context);
		realUtil = new RealUtil(context);
	}

	@Override
	public int calculatePowerToShow() {
		if (getParameters().getTrainerSensorType() == Constants.SensorType.ANT_FE
				|| getParameters().getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
			return super.calculatePowerToShow();
		} else {
			return realUtil.axiomPowerToShow();
		}
	}

	@Override
	public int calculatePower(double speed) {
		// The parent call also records speed and power, even when RealUtil's result is what gets
		// returned.
		return (getParameters().getTrainerSensorType() == Constants.SensorType.ANT_FE
				|| getParameters().getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER)
				? super.calculatePower(speed)
				: realUtil.axiomParamFromPower(speed, super.calculatePower(speed));
	}

}

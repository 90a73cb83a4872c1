/*
 * Program-mode calculator that keeps the parent's power for ANT_FE or BTLE_TRAINER sensors and
 * otherwise routes it through RealUtil, both when computing and when displaying.
 */
package com.torritix.myetraining.driver.programmode;

import android.content.Context;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.driver.calculators.RealUtil;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class ProgramModeRealPowerCalculator extends ProgramModePowerCalculator {

	private RealUtil realUtil;

	public ProgramModeRealPowerCalculator(Trainer trainer, Parameters parameters, final Context context) {
		super(trainer, parameters, context);
		realUtil = new RealUtil(context);
	}

	@Override
	public int calculatePowerToShow() {
		if (getParameters().getTrainerSensorType() == Constants.SensorType.ANT_FE
				|| getParameters().getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER ) {
			return super.calculatePowerToShow();
		} else {
			// For other sensors, the FTP program type 5 still shows the parent's stored power.
			if (delegate != null && delegate.getProgramType() == 5) {
				return super.calculatePowerToShow();
			} else {
				return realUtil.axiomPowerToShow();
			}
		}
	}

	@Override
	public int calculatePower(double speed) {
		// The parent always runs first, so speed and stored power are updated on both paths; only
		// the return value differs.
		return (getParameters().getTrainerSensorType() == Constants.SensorType.ANT_FE
				|| getParameters().getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER)
				? super.calculatePower(speed)
				: realUtil.axiomParamFromPower(speed, super.calculatePower(speed));
	}

}

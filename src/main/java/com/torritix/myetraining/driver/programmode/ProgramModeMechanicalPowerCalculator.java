/*
 * Program-mode calculator whose displayed power, outside program type 5, is interpolated from the
 * last speed and the current level instead of the power stored by calculatePower.
 */
package com.torritix.myetraining.driver.programmode;

import android.content.Context;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class ProgramModeMechanicalPowerCalculator extends ProgramModePowerCalculator {

	public ProgramModeMechanicalPowerCalculator(Trainer trainer, Parameters parameters, final Context context) {
		super(trainer, parameters, context);
	}
	
	@Override
	public int calculatePowerToShow() {
		// Type 5 is the parent's FTP mode.
		if (delegate != null && delegate.getProgramType() == 5) {
			return super.calculatePowerToShow();
		} else {
			return getInterpolator().interpolateFromLevel(speed, getLevel());
		}
	}
}

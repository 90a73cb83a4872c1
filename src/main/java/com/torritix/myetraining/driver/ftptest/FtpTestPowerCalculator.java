/*
 * Turns speed into power with the inherited interpolator on a flat slope and keeps the result.
 * calculatePowerToShow returns the stored value, so it must follow calculatePower to reflect the
 * latest speed.
 */
package com.torritix.myetraining.driver.ftptest;

import android.content.Context;

import com.torritix.myetraining.driver.calculators.PowerCalculatorImpl;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class FtpTestPowerCalculator extends PowerCalculatorImpl {

    private int power;

    public FtpTestPowerCalculator(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
    }

    @Override
    public int calculatePower(double speed) {
        // The slope is always 0.0 here, so only the speed changes the interpolated power.
        power = getInterpolator().interpolateFromSlope(speed, 0.0);
        return power;
    }

    @Override
    public int calculatePowerToShow() {
        return power;
    }
}

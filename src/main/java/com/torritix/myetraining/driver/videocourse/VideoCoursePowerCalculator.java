/*
 * Interpolates power from speed and slope, floors it at zero, and keeps that unscaled value for
 * display while returning it scaled by the difficulty coefficient.
 */
package com.torritix.myetraining.driver.videocourse;

import android.content.Context;

import com.torritix.myetraining.driver.calculators.PowerCalculatorImpl;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class VideoCoursePowerCalculator extends PowerCalculatorImpl {

    private int power;

    public VideoCoursePowerCalculator(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
    }

    @Override
    public int calculatePower(double speed) {
        power = Math.max(0, getInterpolator().interpolateFromSlope(speed, getSlope()));

        // Example: an interpolated value of 200 at difficulty 80 returns 160, while
        // calculatePowerToShow still reports 200.
        return (int) Math.round((double) power *
                getDifficultyCoefficient() / 100.0);
    }

    @Override
    public int calculatePowerToShow() {
        return power;
    }
}

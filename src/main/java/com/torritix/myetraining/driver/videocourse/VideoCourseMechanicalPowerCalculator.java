/*
 * Computes mechanical-trainer power from speed and resistance level through the interpolator,
 * ignoring slope and difficulty. calculatePowerToShow returns whatever the last calculatePower
 * call stored.
 */
package com.torritix.myetraining.driver.videocourse;

import android.content.Context;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class VideoCourseMechanicalPowerCalculator extends VideoCoursePowerCalculator {

    private int power;

    public VideoCourseMechanicalPowerCalculator(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
    }

    @Override
    public int calculatePower(double speed) {
        power = getInterpolator().interpolateFromLevel(speed, getLevel());

        return power;
    }

    @Override
    public int calculatePowerToShow() {
        return power;
    }
}

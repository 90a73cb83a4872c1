/*
 * Computes course-map power from speed and the current slope through the interpolator. The
 * unscaled result is kept for display, while the value returned for sending to the trainer is
 * scaled by the difficulty percentage.
 */
package com.torritix.myetraining.driver.coursemap;

import android.content.Context;

import com.torritix.myetraining.driver.calculators.PowerCalculatorImpl;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class CourseMapPowerCalculator extends PowerCalculatorImpl {
    private int power;

    public CourseMapPowerCalculator(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
    }

    @Override
    public int calculatePower(double speed) {
        double slope = getSlope();
        // A negative interpolated power is clamped to 0 before it is cached.
        power = Math.max(0, getInterpolator().interpolateFromSlope(speed, slope));
        // Example: an interpolated 250 with difficulty 80 returns 200, while calculatePowerToShow
        // still reports 250.
        return (int) Math.round((double) power * (double) getDifficultyCoefficient() / 100.0);
    }

    @Override
    public int calculatePowerToShow() { return power; }

}

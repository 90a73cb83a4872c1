/*
 * Course-map calculator for mechanical trainers. Power is read from the interpolator's level curve
 * at the given speed, so slope and difficulty play no part. The value sent is cached and is the
 * same value reported for display.
 */
package com.torritix.myetraining.driver.coursemap;

import android.content.Context;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class CourseMapMechanicalPowerCalculator extends CourseMapPowerCalculator {

    private int power;

    public CourseMapMechanicalPowerCalculator(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
    }

    @Override
    public int calculatePower(double speed) {
        int level = getLevel();
        return power = getInterpolator().interpolateFromLevel(speed, level);
    }

    @Override
    public int calculatePowerToShow() { return power; }

}

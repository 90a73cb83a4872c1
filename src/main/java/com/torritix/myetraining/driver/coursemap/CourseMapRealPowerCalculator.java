/*
 * For ANT FE and BTLE trainer sensors, behaves exactly like the base course-map calculator. For
 * every other sensor type, both the value sent and the displayed power come from RealUtil, which
 * is fed the base calculator's clamped and difficulty-scaled power.
 */
package com.torritix.myetraining.driver.coursemap;

import android.content.Context;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.driver.calculators.RealUtil;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class CourseMapRealPowerCalculator extends CourseMapPowerCalculator {

    private RealUtil realUtil;

    public CourseMapRealPowerCalculator(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
        realUtil = new RealUtil(context);
    }

    @Override
    public int calculatePowerToShow() {
        // Uses the same sensor-type test as calculatePower, so the sent value and the displayed
        // value always come from the same path.
        if (getParameters().getTrainerSensorType()==Constants.SensorType.ANT_FE || getParameters().getTrainerSensorType()==Constants.SensorType.BTLE_TRAINER)
        {
            return super.calculatePowerToShow();
        }
        return realUtil.axiomPowerToShow();
    }

    @Override
    public int calculatePower(double speed) {
        if (getParameters().getTrainerSensorType()==Constants.SensorType.ANT_FE || getParameters().getTrainerSensorType()==Constants.SensorType.BTLE_TRAINER ) {
            return super.calculatePower(speed);
        }
        // The base calculation still runs here, so its cached display power is updated, but in
        // this branch calculatePowerToShow reads from RealUtil instead.
        return realUtil.axiomParamFromPower(speed, super.calculatePower(speed));
    }
}

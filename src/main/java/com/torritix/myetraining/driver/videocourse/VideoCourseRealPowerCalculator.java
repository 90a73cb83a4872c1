/*
 * Behaves exactly like the slope-based parent for ANT_FE and BTLE_TRAINER sensors. For every other
 * trainer sensor type, both the value sent and the value shown come from RealUtil instead.
 */
package com.torritix.myetraining.driver.videocourse;

import android.content.Context;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.driver.calculators.RealUtil;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class VideoCourseRealPowerCalculator extends VideoCoursePowerCalculator {

    private RealUtil realUtil;

    public VideoCourseRealPowerCalculator(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
        realUtil = new RealUtil(context);
    }

    @Override
    public int calculatePowerToShow() {
        // The sensor type is read from parameters on every call, so no branch is fixed at
        // construction.
        if(getParameters().getTrainerSensorType() == Constants.SensorType.ANT_FE ||
                getParameters().getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER){
            return super.calculatePowerToShow();
        }else {
            return realUtil.axiomPowerToShow();
        }

    }

    @Override
    public int calculatePower(double speed) {
        if(getParameters().getTrainerSensorType() == Constants.SensorType.ANT_FE ||
                getParameters().getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
            return super.calculatePower(speed);
        }else{
            // The parent call still updates its stored unscaled power. RealUtil then converts the
            // difficulty-scaled result, together with the speed, into the value returned.
            int power = super.calculatePower(speed);
            return realUtil.axiomParamFromPower(speed, power);
        }

    }
}

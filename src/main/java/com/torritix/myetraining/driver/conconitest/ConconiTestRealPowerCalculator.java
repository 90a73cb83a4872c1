/*
 * Computes Conconi test power. For ANT_FE or BTLE_TRAINER trainer sensors it uses the parent's
 * zero-slope interpolation both for the value sent and the value shown. For any other sensor, the
 * displayed power comes from RealUtil, and the value sent is RealUtil's conversion of speed plus
 * the interpolated power.
 */
package com.torritix.myetraining.driver.conconitest;

import android.content.Context;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.driver.calculators.RealUtil;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

/**
 * Class to power calculation for Conconi test
 */
public class ConconiTestRealPowerCalculator extends ConconiTestPowerCalculator {

    private final RealUtil realUtil;

    /**
     * Builds a new instance.
     *
     * @param trainer    the trainer
     * @param parameters the athlete's parameters
     * @param context    the context
     */
    public ConconiTestRealPowerCalculator(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);

        realUtil = new RealUtil(context);
    }

    @Override
    public int calculatePowerToShow() {
        return getParameters().getTrainerSensorType() == Constants.SensorType.ANT_FE
                || getParameters().getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER
                ? super.calculatePowerToShow()
                : realUtil.axiomPowerToShow();
    }

    @Override
    public int calculatePower(double speed) {
        // The parent's calculatePower also runs in the RealUtil branch, which keeps the parent's
        // stored power current.
        return getParameters().getTrainerSensorType() == Constants.SensorType.ANT_FE || getParameters().getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER
                ? super.calculatePower(speed)
                : realUtil.axiomParamFromPower(speed, super.calculatePower(speed));
    }
}

/*
 * Adjusts the flat-slope power for the trainer's connection type. ANT FE and Bluetooth LE trainers
 * use the parent's power as it is. Any other sensor type has its power passed through RealUtil,
 * both when power is computed and when it is shown. The sensor type is read from the parameters on
 * every call, so each call follows the current setting.
 */
package com.torritix.myetraining.driver.ftptest;

import android.content.Context;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.driver.calculators.RealUtil;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class FtpTestRealPowerCalculator extends FtpTestPowerCalculator {

    private RealUtil realUtil;

    public FtpTestRealPowerCalculator(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
        realUtil = new RealUtil(context);
    }

    @Override
    public int calculatePowerToShow() {
        // For ANT FE or Bluetooth LE trainers the stored interpolated power is shown. For any
        // other sensor type RealUtil supplies the displayed value.
        if (getParameters().getTrainerSensorType() == Constants.SensorType.ANT_FE
                ||getParameters().getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
            return super.calculatePowerToShow();
        } else {
            return realUtil.axiomPowerToShow();
        }
    }

    @Override
    public int calculatePower(double speed) {
        if (getParameters().getTrainerSensorType() == Constants.SensorType.ANT_FE
                ||getParameters().getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
            return super.calculatePower(speed);
        } else {
            // The flat-slope power is computed first, so the parent's stored value stays current.
            // RealUtil then converts it, together with the speed, into the value this method
            // returns.
            int power = super.calculatePower(speed);
            return realUtil.axiomParamFromPower(speed, power);
        }

    }
}

/*
 * Chooses how level-mode values are produced from the trainer's connection type. ANT FE and
 * Bluetooth LE trainers use the parent's power, which is interpolated from speed and level. For
 * any other sensor type, RealUtil supplies both the value returned by calculatePower and the power
 * shown. The sensor type is read again on each call.
 */
package com.torritix.myetraining.driver.levelmode;

import android.content.Context;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.driver.calculators.RealUtil;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

import java.util.Locale;

public class LevelModeRealPowerCalculator extends LevelModePowerCalculator {

    private RealUtil realUtil;

    public LevelModeRealPowerCalculator(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
        realUtil = new RealUtil(context);
    }

    @Override
    public int calculatePowerToShow() {
        // For ANT FE or Bluetooth LE trainers the parent's stored power is shown. For any other
        // sensor type the value comes from RealUtil.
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
            log(String.format(Locale.ITALIAN, "Calcolo della potenza con velocità %.1f e livello %d", speed, getLevel()));
            // For sensors that are neither ANT FE nor Bluetooth LE, the value comes straight from
            // RealUtil, built from speed and level, and the parent's interpolation is skipped. The
            // parent's stored power is therefore not updated on this path.
            int param = realUtil.axiomParamFromLevel(speed, getLevel());
            log("Calcolato valore del parametro REAL: "+param);
            return param;
        }
    }

}

/*
 * Power-mode calculator variant that uses RealUtil. For ANT_FE and BTLE_TRAINER trainer sensors,
 * both methods defer to PowerModePowerCalculator, so the target is sent and shown unchanged. For
 * other sensors, calculatePower turns speed and target power into a parameter through
 * axiomParamFromPower, and calculatePowerToShow takes its value from RealUtil.
 */
package com.torritix.myetraining.driver.powermode;

import android.content.Context;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.driver.calculators.RealUtil;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

/**
 * A PowerModePowerCalculator che tiene conto della fisica di REAL.
 */
public class PowerModeRealPowerCalculator extends PowerModePowerCalculator {

    private final RealUtil realUtil;

    public PowerModeRealPowerCalculator(Trainer trainer, Parameters params, Context context) {
        super(trainer, params, context);
        realUtil = new RealUtil(context);
    }

    /**
     * In REAL, la potenza da mostrare è leggermente diversa da
     * quella inviata dall'applicazione al rullo.
     */
    @Override
    public int calculatePowerToShow() {
        // Both methods repeat the same sensor-type test, so with unchanged parameters this takes
        // the same branch as the preceding calculatePower.
        if(
                getParameters().getTrainerSensorType() == Constants.SensorType.ANT_FE ||
                getParameters().getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER
        )   return super.calculatePowerToShow();
        else
            return realUtil.axiomPowerToShow();
    }

    @Override
    public int calculatePower(double speed) {
        int param;
        if(
                getParameters().getTrainerSensorType() == Constants.SensorType.ANT_FE ||
                getParameters().getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER
        ){
            param = super.calculatePower(speed);
        }
        else
        {
            log("Velocità per cui calcolare il parametro: " + speed);
            log("Potenza per cui calcolare il parametro: " + getFixedValue());
            // Whatever this returns, the fragment sends to the trainer as its resistance value and
            // stores as POWER_SENT.
            param = realUtil.axiomParamFromPower(speed, getFixedValue());
            log("Calcolato valore del parametro REAL: " + param);
        }

        return param;
    }
}

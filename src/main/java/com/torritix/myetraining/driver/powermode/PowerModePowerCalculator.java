/*
 * Power-mode calculator that ignores speed. calculatePower returns the fixed target from
 * getFixedValue and stores it, so calculatePowerToShow returns that same value until the next
 * calculatePower call.
 */
package com.torritix.myetraining.driver.powermode;

import android.content.Context;

import com.torritix.myetraining.driver.calculators.PowerCalculatorImpl;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class PowerModePowerCalculator extends PowerCalculatorImpl {

    private int power;

    public PowerModePowerCalculator(Trainer trainer, Parameters params, Context context) {
        super(trainer, params, context);
    }

    @Override
    public int calculatePower(double speed) {
        power = getFixedValue();
        return power;
    }

    @Override
    public int calculatePowerToShow() {
        return power;
    }

}

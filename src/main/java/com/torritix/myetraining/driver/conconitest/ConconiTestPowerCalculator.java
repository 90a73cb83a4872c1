package com.torritix.myetraining.driver.conconitest;

import android.content.Context;

import com.torritix.myetraining.driver.calculators.PowerCalculatorImpl;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

/**
 * Specific power calculator for Conconi tests.
 */
public class ConconiTestPowerCalculator extends PowerCalculatorImpl {

    /**
     * Last value from calculatePower, or 0 before the first call. calculatePowerToShow reads it
     * back.
     */
    private int power;

    /**
     * Builds a new instance.
     *
     * @param trainer    the trainer
     * @param parameters the athlete's parameters
     * @param context    the context
     */
    public ConconiTestPowerCalculator(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
    }

    @Override
    public int calculatePower(double speed) {
        // Slope 0.0 gives the power for the given speed on flat ground.
        power = getInterpolator().interpolateFromSlope(speed, 0.0);

        return power;
    }

    @Override
    public int calculatePowerToShow() {
        return power;
    }
}

package com.torritix.myetraining.driver.conconitest;

import android.content.Context;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

/**
 * Specific power calculator for Conconi tests with a mechanical trainer.
 */
public class ConconiTestMechanicalPowerCalculator extends ConconiTestPowerCalculator {

    /**
     * Taken once from the trainer at construction.
     */
    private int level;

    private int power;

    /**
     * Builds a new instance.
     *
     * @param trainer    the trainer
     * @param parameters the athlete's parameters
     * @param context    the context
     */
    public ConconiTestMechanicalPowerCalculator(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);

        this.level = trainer.getConconiLevel();
    }

    @Override
    public int calculatePower(double speed) {
        // Uses the trainer's fixed Conconi level instead of a slope. The result also backs
        // calculatePowerToShow.
        power = getInterpolator().interpolateFromLevel(speed, level);

        return power;
    }

    @Override
    public int calculatePowerToShow() {
        // Last value from calculatePower, or 0 before the first call.
        return power;
    }
}

package com.torritix.myetraining.driver.calculators;

import android.content.Context;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

/**
 * A factory to simplify the creation of {@link PowerCalculator} instances for FEC trainers.<br>
 * @see MechanicalPowerCalculatorFactory
 */
public class FitnessEquipmentPowerCalculatorFactory extends DigitalPowerCalculatorFactory {

    public FitnessEquipmentPowerCalculatorFactory(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
    }

}

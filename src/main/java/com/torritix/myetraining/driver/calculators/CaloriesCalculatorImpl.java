/*
 * Keeps a running energy total from power samples and returns it rounded.
 */
package com.torritix.myetraining.driver.calculators;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.Converters;

public class CaloriesCalculatorImpl implements CaloriesCalculator {

    private static final double K1 = 0.000018;

    private static final double K2 = 0.0000044;

    private static final double K3 = 0.002;

    private static final double WEIGHT_INCREMENT = 10.0;

    private final Parameters parameters;
    private double accumulator;

    /* package */ CaloriesCalculatorImpl(Parameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Converts pounds to kilograms when needed and adds WEIGHT_INCREMENT; for example 70 kg gives
     * 80.
     */
    private double getNormalizedWeight() {
        double weight = parameters.getWeight();
        if (parameters.getWeightUnits() == Constants.WeightUnits.POUNDS) {
            weight = Converters.convertPoundsToKilograms(weight);
        }
        return weight + WEIGHT_INCREMENT;
    }

    @Override
    public int calculateCalories(double power) {
        // Each call counts as a quarter-second interval.
        double time = 1.0 / 4.0;
        // Negative power is clamped to zero, so the total never falls. For 200 W: 200 × 0.001 /
        // 4.18 / 0.25 ≈ 0.191 added per call.
        double deltaE = Math.max(0.0, power * 0.001 / 4.18 / time);

        accumulator += deltaE;
        // Rounding is applied to the total, not to each step, so small increments still add up;
        // ten calls at 200 W give about 1.91, which returns 2.
        return (int) Math.round(accumulator);
    }
}

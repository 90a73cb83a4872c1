/*
 * Turns power samples into a running calorie total; the enum singleton Factory hands out the
 * implementation bound to the given Parameters.
 */
package com.torritix.myetraining.driver.calculators;

import com.torritix.myetraining.entities.Parameters;

public interface CaloriesCalculator {
    int calculateCalories(double power);

    enum Factory {

        INSTANCE;

        public CaloriesCalculator newInstance(Parameters parameters) {
            return new CaloriesCalculatorImpl(parameters);
        }
    }
}

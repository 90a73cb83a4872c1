/*
 * Works out power from the current speed and the level set through setLevel, using the inherited
 * interpolator. It logs the inputs and the result, and keeps the result as the value to show.
 * calculatePowerToShow returns whatever the last calculatePower stored, so it must follow that
 * call.
 */
package com.torritix.myetraining.driver.levelmode;

import android.content.Context;

import com.torritix.myetraining.driver.calculators.PowerCalculatorImpl;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

import java.util.Locale;

public class LevelModePowerCalculator extends PowerCalculatorImpl {

    private int power;

    public LevelModePowerCalculator(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
    }

    @Override
    public int calculatePower(double speed) {
        log(String.format(Locale.ITALIAN, "Calcolo della potenza con velocità %.1f e livello %d", speed, getLevel()));
        // The level is read both for the log line and for the interpolation. A change between the
        // two reads could make the logged level differ from the one used.
        power = getInterpolator().interpolateFromLevel(speed, getLevel());
        log("Calcolato valore di potenza: "+power);
        return power;
    }

    @Override
    public int calculatePowerToShow() {
        return power;
    }
}

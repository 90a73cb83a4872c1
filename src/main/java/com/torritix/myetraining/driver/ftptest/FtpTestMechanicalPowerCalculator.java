/*
 * Stores the power derived from the current speed and the resistance level, then shows that same
 * stored value. The level comes from the inherited getLevel, so it must be set before
 * calculatePower.
 */
package com.torritix.myetraining.driver.ftptest;

import android.content.Context;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class FtpTestMechanicalPowerCalculator extends FtpTestPowerCalculator {

    private int power;

    public FtpTestMechanicalPowerCalculator(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
    }

    @Override
    public int calculatePower(double speed) {
        int level =getLevel();
        // Looking up by level replaces the parent's lookup at slope 0.0, so the resistance setting
        // changes the result.
        power = getInterpolator().interpolateFromLevel(speed, level);
        return power;
    }

    @Override
    public int calculatePowerToShow() {
        return power;
    }
}

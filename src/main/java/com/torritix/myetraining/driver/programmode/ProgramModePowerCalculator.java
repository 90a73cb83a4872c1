/*
 * Computes the target power for a program step from the program type reported by an optional
 * delegate. FTP type 5 scales the fixed value as a percentage of the delegate's FTP, slope types 3
 * and 4 interpolate from speed and slope, and every other type uses the fixed value.
 * calculatePower stores the speed and the result, which calculatePowerToShow and subclasses read
 * later.
 */
package com.torritix.myetraining.driver.programmode;

import android.content.Context;

import com.torritix.myetraining.driver.calculators.PowerCalculatorImpl;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class ProgramModePowerCalculator extends PowerCalculatorImpl {

	public interface Delegate {
		int getProgramType();
		int getFtp();
	}

	double speed;
	private int power;
        
        /**
         * Without a delegate the program type counts as 0 and the FTP as 0.
         */
        protected Delegate delegate;

        public ProgramModePowerCalculator(Trainer trainer, Parameters parameters, final Context context) {
            super(trainer, parameters, context);
        }

	@Override
	public int calculatePower(double speed) {
		this.speed = speed;
		double ftp = 0;
		double coeff = getDifficultyCoefficient();
                
                if (isFtpMode()) {
                        ftp = getFixedValue();
                        double ftpValue = delegate != null ? delegate.getFtp() : 0;
                    
                        // Example: fixed value 90, FTP 250 and coefficient 100 give 90 / 100 * 250
                        // * 100 / 100 = 225 watts.
                        power = (int) Math.round(ftp / 100 * ftpValue * coeff / 100);
                } else if (isSlopeMode()) {
                        // A negative interpolated power is clamped to 0.
                        power = Math.max(0, getInterpolator().interpolateFromSlope(speed, getSlope()));
                } else {
                        // Example: fixed value 200 with coefficient 110 gives 220.
                        power = (int) Math.round(getFixedValue() * coeff / 100);
                }
		
		return power;
	}

	@Override
	public int calculatePowerToShow() {
		return power;
	}

	public void setDelegate(final Delegate delegate){
		this.delegate = delegate;
	}
        
        private int getProgramType() {
             return delegate != null ? delegate.getProgramType() : 0;   
        }
        
        private boolean isPowerMode() {
                int programType = getProgramType();
                return (programType == 0)
                                || (programType == 1);
        }
        
        private boolean isFtpMode() {
            return getProgramType() == 5;
        }
        
        private boolean isSlopeMode() {
                int programType = getProgramType();
                return (programType == 3) || (programType == 4);
        }
}

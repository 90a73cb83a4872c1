/*
 * Estimates power from speed in two ways: from a resistance level, or from slope and rider weight.
 * For the level path, a set of trainer codes converts speed into a frequency and evaluates a cubic
 * whose coefficients depend on code, serial number and frequency band; other trainers use cubic
 * coefficients from the TernParser for the given level. Min and max power reuse the level path at
 * the trainer's lowest and the parser's highest level, except for trainer type 2, which gets no
 * bounds. Log lines go to an optional listener.
 */
package com.torritix.myetraining.driver.calculators;

import android.content.Context;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.parser.json.TernParser;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

/**
 * Utility class used to interpolate power from data contained in TERN files, from hertz or from slope.<br>
 */
public class InterpolatorUtil {

    /**
     * Frequency boundary used by code 70 and by serial-A trainers of codes 19, 68 and 69 with
     * serial number up to 30000.
     */
    private static final double TURBO_MUIN_PERNO_PASSANTE_THRESHOLD_HERTZ = 2.68;

    /**
     * Left package-private, so other classes in this package can read the trainer and parser
     * directly.
     */
    final Trainer trainer;
    private final Parameters parameters;
    final TernParser ternUtil;
    private final Context context;
    private PowerCalculator.LogListener logListener;


    public InterpolatorUtil(Trainer trainer, Parameters parameters, Context context) {
        this.trainer = trainer;
        this.parameters = parameters;
        // One TernParser is built per instance, bound to this trainer.
        this.ternUtil = new TernParser(trainer, context);
        this.context = context;
    }

    /**
     * Trainer type 2 returns Integer.MAX_VALUE, so no upper limit applies.
     */
    public int getMaxPower(double speed) {
        if (trainer.getType() == 2)
            return Integer.MAX_VALUE;
        return interpolateFromLevel(speed, ternUtil.getMaxLevel());
    }

    public int getMinPower(double speed) {
        // Trainer type 2 gets Integer.MIN_VALUE, the matching open lower bound.
        if (trainer.getType() == 2)
            return Integer.MIN_VALUE;
        return interpolateFromLevel(speed, trainer.getMinLevel());
    }

    /**
     * Codes that take the frequency path in interpolateFromLevel; code 73 has a branch in
     * powerFromHertz but is not listed here.
     */
    private boolean mustUsePowerFromHertz() {
        int code = trainer.getCode();
        return code == 19 || code == 68  //
                || code == 69  //
                || code == 56 || code == 57 || code == 58 //
                || code == 81 || code == 70;
    }

    private double powerFromLevel(double speed, int level) {
        // Cubic in speed: c0·v³ + c1·v² + c2·v + c3, with the coefficients looked up by level.
        double[] coefficients = ternUtil.getCoefficientsForLevel(level);
        return coefficients[0] * Math.pow(speed, 3.0) + coefficients[1] * Math.pow(speed, 2.0) + coefficients[2] * speed + coefficients[3];
    }

    private double powerFromHertz(double hertz) {
        double[] coefficients;
        int code = trainer.getCode();
        // Codes 19, 68 and 69 choose coefficients by serial: a leading "a" or "A" means the digits
        // after it are parsed, otherwise the whole trimmed serial is.
        if (code == 19 || code == 68 || code == 69) {
        	String serial = trainer.getSerialString();
        	if( serial != null )
        		serial = serial.trim();
        	if ( serial != null && serial.toLowerCase().startsWith("a")) {
        		String s = serial.substring( 1 );
        		int serialNumber = 0;
        		try {
        			serialNumber = Integer.parseInt(s);
        		}
        		catch( NumberFormatException nfe ) { }
        		if( serialNumber <= 30000  ) {
		            if (hertz <= TURBO_MUIN_PERNO_PASSANTE_THRESHOLD_HERTZ) {
		                coefficients = new double[]{26.77, -44.765, 37.8316, 0};
		            } else {
		                coefficients = new double[]{0, 36.42494, 131.9374, -320};
		            }
        		}
        		else {
        			if (hertz <= 47.7) {
        				coefficients = new double[]{0.0051, -0.1593, 2.3544, -0.2};
        			} else {
        				coefficients = new double[]{0, 0.115, 7.4691, -322};
        			}
        		}
        	}
        	else {
        		// A null or non-numeric serial also stays 0 and so uses the up-to-10469
        		// coefficients.
        		int serialNumber = 0;
        		if( serial != null ) {
	        		try {
	        			serialNumber = Integer.parseInt(serial);
	        		}
	        		catch( NumberFormatException nfe ) { }
        		}
        		if( serialNumber <= 10469  ) {
        			coefficients = new double[]{9.643,-53.44,122.2,-71};
        		}
        		else if( serialNumber <= 30000  ) {
        			coefficients = new double[]{6.5319,0.4617,7.484,+5};
        		}
        		else {
    		        if (hertz <= 35.004) {
			            coefficients = new double[]{0, 0.195,-3.76 ,35};
			        }
        		    else if (hertz > 35.004 && hertz <= 56.881) {
			            coefficients = new double[]{0, 0.0923,10.01  ,-324.0};
			        }
                    else {
			            coefficients = new double[]{0, 0.481,-22.33 ,252.0};
			        }
        		}

        	}
        } else {
            // Example: code 56 at 50 Hz is below 69.3, giving 0.026·2500 + 0.5176·50 − 2.54 ≈
            // 88.3.
            if (code == 56 || code == 57 || code == 58 || code == 81) {
                if (hertz <= 69.3) {
                    coefficients = new double[]{0, 0.026, 0.5176, -2.54};
                } else {
                    coefficients = new double[]{0, 0.0474, -4.16, 223};
                }

            } else if (code == 70) {
                if (hertz <= TURBO_MUIN_PERNO_PASSANTE_THRESHOLD_HERTZ) {
                    coefficients = new double[]{26.77, -44.765, 37.8316, 0};
                } else {
                    coefficients = new double[]{0, 36.42494, 131.9374, -320};
                }

            } else if (code == 73) {
            	return -1.0;
            } else {
                // Any other code gets all-zero coefficients, so the result is 0.
                coefficients = new double[]{0, 0, 0, 0};
            }
        }
        Logging.verbose("Hertz: " + hertz);
        Logging.verbose( "Calcolo in frequenza con coefficienti: [" + coefficients[0] + ", " + coefficients[1] + ", " + coefficients[2] + ", " + coefficients[3] + "]");
        // Same cubic form as powerFromLevel, with frequency in place of speed.
        return coefficients[0] * Math.pow(hertz, 3.0) + coefficients[1] * Math.pow(hertz, 2.0) + coefficients[2] * hertz + coefficients[3];
    }

    public int interpolateFromLevel(double speed, int level) {
        // Zero or negative speed returns 0 before any lookup.
        if( speed <= 0.0 )
            return 0;
        double power;
        if (mustUsePowerFromHertz()) {
            // Speed divided by 3.6 and multiplied by 1000, then divided by the circumference: 36
            // with a circumference of 2000 gives 10000 / 2000 = 5 Hz.
            double maxMetersPerSecond = (speed / 3.6 * 1000.0);
            double circumference = Utils.getInstance(context).getCircumference(trainer, parameters);
            double hertz = maxMetersPerSecond / circumference;
            log("Speed in Hz = " + hertz);
            // On this path the level argument plays no part in the result.
            power = powerFromHertz(hertz);
        } else {
            power = powerFromLevel(speed, level);
        }
        // Negative results are clamped to 0 and the fraction is truncated.
        return (int) Math.max(0.0D, power);
    }

    /**
     * Computes a·v³ + b·v² + (c + d·weight·slope)·v from the trainer's coefficients; with slope 0
     * the weight term drops out.
     */
    public int interpolateFromSlope(double speed, double slope) {
        double a = trainer.getA();
        double b = trainer.getB();
        double c = trainer.getC();
        double d = trainer.getD();

        log("a=" + trainer.getA() + ", b=" + trainer.getB() + ", c=" + trainer.getC() + ", d=" + trainer.getD() + ", speed=" + speed);
        // The result is truncated to int and not clamped, so a negative slope can give negative
        // power; weight is used as stored in Parameters.
        return (int) (a * Math.pow(speed, 3.0D) + b * Math.pow(speed, 2.0D) + (c + d * parameters.getWeight() * slope) * speed);
    }

    protected void log(String message) {
        // Messages are dropped until a listener is set, and are tagged POWER_CALCULATOR.
        if (logListener != null)
            logListener.onLog(message, "POWER_CALCULATOR");
    }

    /**
     * Passing null turns logging off again.
     */
    public void setLogListener(PowerCalculator.LogListener logListener) {
        this.logListener = logListener;
    }
}

package com.torritix.myetraining.driver.calculators;

/**
 * An interface to calculate the power given some parameters
 * 
 */
public interface PowerCalculator {
  /**
   * Receives the calculator's debug lines so they can also be shown outside the platform log.
   */
  interface LogListener {
    // TAG to filter logs emitted by the power calculator
    String TAG = "POWER_CALCULATOR";

    void onLog(String message, String tag);
  }

  /**
   * Method used to calculate the instant power
   * 
   * @param speed
   *          the speed expressed in kmph
   * @return the power, expressed in watts (W)
   */
  int calculatePower(double speed);

  /**
   * Method used to obtain a "safe" value to show to the user. This value must
   * have the same precision shown by the driver, for example, if a driver has
   * an 1W precision but the trainer can record values with a 0.5W precision, so
   * this method should take the calculated power and return a power that has
   * the same formatting errors of the driver values.
   * 
   * @return the rounded power, in watts (W)
   */
  int calculatePowerToShow();

  /**
   * Method used to calculate a max power, given resistance value on the bike
   * 
   * @param resistance
   * @return
   */
  int getMaxPower(double resistance);

  /**
   * Method used to calculate a min power, given resistance value on the bike
   * 
   * @param resistance
   * @return
   */
  int getMinPower(double resistance);

  /**
   * These setters only store inputs. Implementations read them on later calculations, and any
   * value not set stays at the int or double default of zero.
   */
  void setDifficultyCoefficient(int difficultyCoefficient);

  void setFixedValue(int fixedValue);

  void setLevel(int level);

  void setLogListener(LogListener listener);

  /**
   * Sets the road slope used by implementations that compute power from a gradient.
   */
  void setSlope(double slope2);
}

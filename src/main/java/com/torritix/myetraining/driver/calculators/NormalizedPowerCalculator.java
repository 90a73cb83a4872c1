package com.torritix.myetraining.driver.calculators;

/**
 * Contract for a running normalized-power value that is updated one power sample at a time.
 */
public interface NormalizedPowerCalculator {
  /**
   * Method used to calculate the normalized power, on the given power value.
   * 
   * @param power
   *          a power value, taken inside the activity record
   * @return the normalized power.
   */
  double addPowerValue(double power);

  /**
   * Single-constant enum, so there is one factory, but every newInstance() call returns a
   * calculator with its own running state.
   */
  enum Factory {
    INSTANCE;

    public NormalizedPowerCalculator newInstance() {
      return new NormalizedPowerCalculatorImpl();
    }
  }
}

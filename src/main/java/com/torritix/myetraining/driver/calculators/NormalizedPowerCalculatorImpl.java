/*
 * Returns the fourth root of the running mean of each power sample raised to the fourth.
 */
package com.torritix.myetraining.driver.calculators;

class NormalizedPowerCalculatorImpl implements NormalizedPowerCalculator {
  private double average;

  private double average4;

  private long count;

  @Override
  public double addPowerValue(final double power) {
    if (count == 0) {
      count = 1;
      average = power;
      average4 = Math.pow(power, 4.0);
    } else {
      ++count;
      average += (power - average) / count;
      // For example, samples 100 then 200 give average4 = 8.5e8, which is returned as about 170.7.
      average4 += (Math.pow(power, 4.0) - average4) / count;
    }
    return Math.pow(average4, 0.25);
  }
}

/*
 * Shared base for power calculators. It stores the settings pushed through the PowerCalculator
 * setters (difficulty coefficient, fixed value, level and slope) so subclasses can read them
 * through protected getters. It also hands the min and max power lookups to an InterpolatorUtil
 * built from the same trainer, parameters and context. Subclasses still supply calculatePower and
 * calculatePowerToShow.
 */
package com.torritix.myetraining.driver.calculators;

import android.content.Context;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.Logging;

public abstract class PowerCalculatorImpl implements PowerCalculator {
  private int difficultyCoefficient;

  private int fixedValue;

  private final InterpolatorUtil interpolator;

  private int level;

  private LogListener logListener;

  private final Parameters parameters;

  private double slope;

  private Trainer trainer;

  protected PowerCalculatorImpl(final Trainer trainer, final Parameters parameters, final Context context) {
    this.parameters = parameters;
    this.trainer = trainer;
    // Built once per calculator and never replaced; getMaxPower and getMinPower both forward to
    // it.
    interpolator = new InterpolatorUtil(trainer, parameters, context);
  }

  protected InterpolatorUtil getInterpolator() {
    return interpolator;
  }

  protected int getDifficultyCoefficient() {
    return difficultyCoefficient;
  }

  protected int getFixedValue() {
    return fixedValue;
  }

  protected int getLevel() {
    return level;
  }

  protected Parameters getParameters() {
    return parameters;
  }

  protected double getSlope() {
    return slope;
  }

  protected Trainer getTrainer() {
    return trainer;
  }

  @Override
  public int getMaxPower(final double resistance) {
    return interpolator.getMaxPower(resistance);
  }

  @Override
  public int getMinPower(final double resistance) {
    return interpolator.getMinPower(resistance);
  }

  protected void log(String log) {
    // The message always goes to Logging; if a listener is set, it also receives the message
    // tagged with LogListener.TAG.
    Logging.debug(log);
    if (logListener != null) {
      logListener.onLog(log, LogListener.TAG);
    }
  }

  @Override
  public void setDifficultyCoefficient(final int difficultyCoefficient) {
    this.difficultyCoefficient = difficultyCoefficient;
  }

  @Override
  public void setFixedValue(final int fixedValue) {
    this.fixedValue = fixedValue;
  }

  @Override
  public void setLevel(final int level) {
    this.level = level;
  }

  @Override
  public void setLogListener(final LogListener logListener) {
    this.logListener = logListener;
    // Forwarded so the interpolator reports to the same listener as this calculator.
    interpolator.setLogListener(logListener);
  }

  @Override
  public void setSlope(final double slope) {
    this.slope = slope;
  }
}

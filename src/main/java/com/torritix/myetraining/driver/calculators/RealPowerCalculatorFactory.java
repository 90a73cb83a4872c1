/*
 * Supplies one calculator implementation per training mode, each built from the trainer,
 * parameters and context held by the base factory. Every call constructs a new calculator, so two
 * calls for the same mode yield separate objects that share only those three references.
 */
package com.torritix.myetraining.driver.calculators;

import android.content.Context;

import com.torritix.myetraining.driver.conconitest.ConconiTestRealPowerCalculator;
import com.torritix.myetraining.driver.coursemap.CourseMapRealPowerCalculator;
import com.torritix.myetraining.driver.ftptest.FtpTestRealPowerCalculator;
import com.torritix.myetraining.driver.levelmode.LevelModeRealPowerCalculator;
import com.torritix.myetraining.driver.powermode.PowerModeRealPowerCalculator;
import com.torritix.myetraining.driver.programmode.ProgramModeRealPowerCalculator;
import com.torritix.myetraining.driver.trainingtest.TrainingTestRealPowerCalculator;
import com.torritix.myetraining.driver.videocourse.VideoCourseRealPowerCalculator;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

public class RealPowerCalculatorFactory extends PowerCalculatorFactoryImpl {
  /**
   * All three arguments are kept by the base class and reused unchanged for every calculator this
   * factory creates.
   */
  public RealPowerCalculatorFactory(final Trainer trainer, final Parameters parameters, final Context context) {
    super(trainer, parameters, context);
  }

  @Override
  public PowerCalculator createConconiTestPowerCalculator() {
    // Each create method follows the same pattern: the mode-specific class gets the base factory's
    // trainer, parameters and context, in that order.
    return new ConconiTestRealPowerCalculator(getTrainer(), getParameters(), getContext());
  }

  @Override
  public PowerCalculator createCourseMapPowerCalculator() {
    return new CourseMapRealPowerCalculator(getTrainer(), getParameters(), getContext());
  }

  @Override
  public PowerCalculator createFtpTestPowerCalculator() {
    return new FtpTestRealPowerCalculator(getTrainer(), getParameters(), getContext());
  }

  @Override
  public PowerCalculator createLevelModelPowerCalculator() {
    // The interface names this entry createLevelModelPowerCalculator, but it builds the level-mode
    // calculator. Callers must use the interface name as it stands.
    return new LevelModeRealPowerCalculator(getTrainer(), getParameters(), getContext());
  }

  @Override
  public PowerCalculator createPowerModePowerCalculator() {
    return new PowerModeRealPowerCalculator(getTrainer(), getParameters(), getContext());
  }

  @Override
  public PowerCalculator createProgramModePowerCalculator() {
    return new ProgramModeRealPowerCalculator(getTrainer(), getParameters(), getContext());
  }

  @Override
  public PowerCalculator createTrainingTestPowerCalculator() {
    return new TrainingTestRealPowerCalculator(getTrainer(), getParameters(), getContext());
  }

  @Override
  public PowerCalculator createVideoCoursePowerCalculator() {
    // Every mode declared in PowerCalculatorFactory needs a matching method here, because this
    // class is concrete and must implement them all.
    return new VideoCourseRealPowerCalculator(getTrainer(), getParameters(), getContext());
  }
}

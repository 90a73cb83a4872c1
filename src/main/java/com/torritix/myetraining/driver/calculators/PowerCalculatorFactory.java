package com.torritix.myetraining.driver.calculators;

/**
 * Factory of {@link PowerCalculator}.
 * 
 * 
 */
public interface PowerCalculatorFactory {
  /**
   * Creates a new power calculator for Conconi Test training
   * 
   * @return a new instance of {@link PowerCalculator}
   */
  PowerCalculator createConconiTestPowerCalculator();

  /**
   * Creates a new power calculator for CourseMap training
   * 
   * @return a new instance of {@link PowerCalculator}
   */
  PowerCalculator createCourseMapPowerCalculator();

  /**
   * Creates a new power calculator for FTP Test training
   * 
   * @return a new instance of {@link PowerCalculator}
   */
  PowerCalculator createFtpTestPowerCalculator();

  /**
   * Creates a new power calculator for LevelMode training
   * 
   * @return a new instance of {@link PowerCalculator}
   */
  PowerCalculator createLevelModelPowerCalculator();

  /**
   * Creates a new power calculator for PowerMode training
   * 
   * @return a new instance of {@link PowerCalculator}
   */
  PowerCalculator createPowerModePowerCalculator();

  /**
   * Creates a new power calculator for ProgramMode training
   * 
   * @return a new instance of {@link PowerCalculator}
   */
  PowerCalculator createProgramModePowerCalculator();

  /**
   * Creates a new power calculator for TrainingTest training
   * 
   * @return a new instance of {@link PowerCalculator}
   */
  PowerCalculator createTrainingTestPowerCalculator();

  /**
   * Creates a new power calculator for VideoCourse
   * 
   * @return a new instance of {@link PowerCalculator}
   */
  PowerCalculator createVideoCoursePowerCalculator();
}

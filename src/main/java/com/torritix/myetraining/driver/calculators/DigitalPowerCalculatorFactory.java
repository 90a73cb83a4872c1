/*
 * Supplies the power calculator for each training mode when the trainer is handled digitally. Each
 * create method builds the mode's calculator from the trainer, parameters and context held by
 * PowerCalculatorFactoryImpl, so every call returns a fresh object sharing the same three inputs.
 * MechanicalPowerCalculatorFactory fills the same slots with mechanical variants for six of the
 * modes; power mode and level mode use the same classes in both factories.
 */
package com.torritix.myetraining.driver.calculators;

import android.content.Context;

import com.torritix.myetraining.driver.conconitest.ConconiTestPowerCalculator;
import com.torritix.myetraining.driver.coursemap.CourseMapPowerCalculator;
import com.torritix.myetraining.driver.ftptest.FtpTestPowerCalculator;
import com.torritix.myetraining.driver.levelmode.LevelModePowerCalculator;
import com.torritix.myetraining.driver.powermode.PowerModePowerCalculator;
import com.torritix.myetraining.driver.programmode.ProgramModePowerCalculator;
import com.torritix.myetraining.driver.trainingtest.TrainingTestPowerCalculator;
import com.torritix.myetraining.driver.videocourse.VideoCoursePowerCalculator;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

/**
 * A factory to simplify the creation of {@link PowerCalculator} instances for FEC and DIGITAL trainers.<br>
 * @see MechanicalPowerCalculatorFactory
 */
public class DigitalPowerCalculatorFactory extends PowerCalculatorFactoryImpl {

    /**
     * The three inputs are passed up unchanged and read back through the getters in each create
     * method.
     */
    public DigitalPowerCalculatorFactory(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
    }

    @Override
    public PowerCalculator createConconiTestPowerCalculator() {
        // Unlike the mechanical factory, which returns ConconiTestMechanicalPowerCalculator, this
        // returns the plain Conconi test calculator.
        return new ConconiTestPowerCalculator(getTrainer(), getParameters(), getContext());
    }

    @Override
    public PowerCalculator createTrainingTestPowerCalculator() {
        return new TrainingTestPowerCalculator(getTrainer(), getParameters(), getContext());
    }

    @Override
    public PowerCalculator createPowerModePowerCalculator() {
        // PowerModePowerCalculator is also what the mechanical factory returns for this mode.
        return new PowerModePowerCalculator(getTrainer(), getParameters(), getContext());
    }

    @Override
    public PowerCalculator createLevelModelPowerCalculator() {
        // LevelModePowerCalculator is likewise shared with the mechanical factory.
        return new LevelModePowerCalculator(getTrainer(), getParameters(), getContext());
    }

    @Override
    public PowerCalculator createProgramModePowerCalculator() {
        // Program mode, course map, video course and FTP test each return the non-mechanical class
        // here.
        return new ProgramModePowerCalculator(getTrainer(), getParameters(), getContext());
    }

    @Override
    public PowerCalculator createCourseMapPowerCalculator() {
        return new CourseMapPowerCalculator(getTrainer(), getParameters(), getContext());
    }

    @Override
    public PowerCalculator createVideoCoursePowerCalculator() {
        return new VideoCoursePowerCalculator(getTrainer(), getParameters(), getContext());
    }

	@Override
	public PowerCalculator createFtpTestPowerCalculator() {
		return new FtpTestPowerCalculator(getTrainer(), getParameters(), getContext());
	}
}

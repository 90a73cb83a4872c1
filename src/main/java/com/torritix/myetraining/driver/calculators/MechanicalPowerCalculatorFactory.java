/*
 * Supplies the power calculator for each training mode when the trainer is mechanical. Every
 * create method builds a new calculator from the trainer, parameters and context kept by
 * PowerCalculatorFactoryImpl. Conconi test, training test, program mode, course map, video course
 * and FTP test get their Mechanical variants, while power mode and level mode use the same classes
 * as DigitalPowerCalculatorFactory. Swapping this factory for the digital one therefore changes
 * six of the eight modes.
 */
package com.torritix.myetraining.driver.calculators;

import android.content.Context;

import com.torritix.myetraining.driver.conconitest.ConconiTestMechanicalPowerCalculator;
import com.torritix.myetraining.driver.coursemap.CourseMapMechanicalPowerCalculator;
import com.torritix.myetraining.driver.ftptest.FtpTestMechanicalPowerCalculator;
import com.torritix.myetraining.driver.levelmode.LevelModePowerCalculator;
import com.torritix.myetraining.driver.powermode.PowerModePowerCalculator;
import com.torritix.myetraining.driver.programmode.ProgramModeMechanicalPowerCalculator;
import com.torritix.myetraining.driver.trainingtest.TrainingTestMechanicalPowerCalculator;
import com.torritix.myetraining.driver.videocourse.VideoCourseMechanicalPowerCalculator;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;

/**
 * A factory to simplify the creation of {@link PowerCalculator} instances for mechanical trainers.<br>
 * @see FitnessEquipmentPowerCalculatorFactory
 */
public class MechanicalPowerCalculatorFactory extends PowerCalculatorFactoryImpl {

    /**
     * Stores nothing of its own; the inputs are held by the parent and read through getters.
     */
    public MechanicalPowerCalculatorFactory(Trainer trainer, Parameters parameters, Context context) {
        super(trainer, parameters, context);
    }

    @Override
    public PowerCalculator createConconiTestPowerCalculator() {
        // Mechanical variant, unlike the digital factory's ConconiTestPowerCalculator.
        return new ConconiTestMechanicalPowerCalculator(getTrainer(), getParameters(), getContext());
    }

    @Override
    public PowerCalculator createTrainingTestPowerCalculator() {
        return new TrainingTestMechanicalPowerCalculator(getTrainer(), getParameters(), getContext());
    }

    @Override
    public PowerCalculator createPowerModePowerCalculator() {
        // Same class the digital factory returns; power mode has no mechanical variant.
        return new PowerModePowerCalculator(getTrainer(), getParameters(), getContext());
    }

    @Override
    public PowerCalculator createLevelModelPowerCalculator() {
        // Level mode is shared with the digital factory as well.
        return new LevelModePowerCalculator(getTrainer(), getParameters(), getContext());
    }

    @Override
    public PowerCalculator createProgramModePowerCalculator() {
        // From here on each mode returns its Mechanical class rather than the digital one.
        return new ProgramModeMechanicalPowerCalculator(getTrainer(), getParameters(), getContext());
    }

    @Override
    public PowerCalculator createCourseMapPowerCalculator() {
        return new CourseMapMechanicalPowerCalculator(getTrainer(), getParameters(), getContext());
    }

    @Override
    public PowerCalculator createVideoCoursePowerCalculator() {
        return new VideoCourseMechanicalPowerCalculator(getTrainer(), getParameters(), getContext());
    }

	@Override
	public PowerCalculator createFtpTestPowerCalculator() {
		// The FTP test also has a mechanical calculator, matching the other test modes.
		return new FtpTestMechanicalPowerCalculator(getTrainer(), getParameters(), getContext());
	}
}

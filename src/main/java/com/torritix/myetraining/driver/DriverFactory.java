/*
 * Builds the Driver for a history type and prepares it as a Fragment. createDriver picks the
 * concrete class through a switch on the type, then attaches a Bundle carrying the user,
 * parameters, trainer and type, and marks the fragment to be retained. The factory itself is a
 * lazily created singleton.
 */
package com.torritix.myetraining.driver;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.driver.conconitest.ConconiTestDriverFragment;
import com.torritix.myetraining.driver.coursemap.CourseMapDriverFragment;
import com.torritix.myetraining.driver.ftptest.FtpTestDriverFragment;
import com.torritix.myetraining.driver.levelmode.LevelModeDriverFragment;
import com.torritix.myetraining.driver.powermode.PowerModeDriverFragment;
import com.torritix.myetraining.driver.programmode.ProgramModeDriverFragment;
import com.torritix.myetraining.driver.trainingtest.TrainingTestDriverFragment;
import com.torritix.myetraining.driver.videocourse.VideoCourseDriverFragment;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;

/**
 * A factory to simplify the creation of {@link Driver} instances, abstracting the creation of its
 * implementation.<br>
 */
public class DriverFactory {

    /**
     * Created on the first getInstance call and reused after that; the private constructor keeps
     * other code from making a second one.
     */
    private static DriverFactory instance;

    public static DriverFactory getInstance() {
        if (instance == null)
            instance = new DriverFactory();
        return instance;
    }

    private DriverFactory() {
    }

    /**
     * Returns null, with no Bundle built, when the type has no matching case.
     */
    public Driver createDriver(Parameters parameters, User user, Trainer trainer, int historyType) {
        Driver driver = instantiateDriver(historyType);
        if (driver != null) {
            Bundle args = new Bundle();

            args.putParcelable(Constants.Extras.USER, user);
            args.putParcelable(Constants.Extras.PARAMETERS, parameters);
            args.putParcelable(Constants.Extras.TRAINER, trainer);
            args.putInt(Constants.Extras.HISTORY_TYPE, historyType);

            // The cast assumes every Driver the switch creates is also a Fragment; a class that is
            // not would throw ClassCastException here.
            Fragment fragment = (Fragment) driver;
            // A retained fragment survives activity recreation such as rotation, so its connection
            // and session state are kept.
            fragment.setRetainInstance(true);
            // Arguments are set before the fragment is added anywhere, which Fragment requires.
            fragment.setArguments(args);
        }

        return driver;
    }

    private Driver instantiateDriver(int historyType) {
        Driver driver = null;
        // Types 0 to 6 and 8 map to a driver; 7 and any other value leave driver null, for example
        // historyType 7 yields null.
        switch (historyType) {
            case 0:
                driver = new PowerModeDriverFragment();
                break;

            case 1:
                driver = new LevelModeDriverFragment();
                break;

            case 2:
                driver = new ProgramModeDriverFragment();
                break;

            case 3:
                driver = new CourseMapDriverFragment();
                break;

            case 4:
                driver = new ConconiTestDriverFragment();
                break;

            case 5:
                driver = new TrainingTestDriverFragment();
                break;

            case 6:
                driver = new VideoCourseDriverFragment();
                break;

            case 8:
                driver = new FtpTestDriverFragment();
                break;
        }

        return driver;
    }

}

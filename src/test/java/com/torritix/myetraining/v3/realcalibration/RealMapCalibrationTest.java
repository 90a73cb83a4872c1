package com.torritix.myetraining.v3.realcalibration;

import static com.torritix.myetraining.v3.settings.SettingsScreens.idle;
import static com.torritix.myetraining.v3.settings.SettingsScreens.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.dsi.ant.AntRadio;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.v3.settings.SettingsTestRider;

import com.torritix.myetraining.db.TestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The real map calibration wizard against the ANT+ FE-C trainer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RealMapCalibrationTest {

    /** ANT+ device type of fitness equipment (FE-C). */
    private static final int FEC = 0x11;

    private AntRadio radio;
    private ActivityController<RealMapCalibrationControllerActivity> controller;
    private RealMapCalibrationControllerActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        radio = SettingsTestRider.installAnt(app);
        User user = SettingsTestRider.create(app);
        user.setTrainerId(TrainerHelper.getInstance(app).findByTrainerCode(52, user.getId()).getId());
        UserHelper.getInstance(app).updateUser(user);
        Parameters parameters = ParametersHelper.getInstance(app).getParameters(user.getId());
        parameters.setTrainerAddress("2200");
        parameters.setTrainerSensorType(Constants.SensorType.ANT_FE);
        ParametersHelper.getInstance(app).updateParameters(parameters, user.getId());
        controller = Robolectric.buildActivity(RealMapCalibrationControllerActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Destroying the screen stops the calibration and its timers. */
    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        TestDatabase.reset();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** General data page of the trainer: the speed in mm/s. */
    private void transmitSpeed(double kmh) {
        int mms = (int) Math.round(kmh / 3.6 * 1000);
        radio.transmit(2200, FEC, 5,
                new byte[]{16, 25, 0, 0, (byte) (mms & 0xFF), (byte) (mms >> 8), (byte) 0xFF, 0x30});
    }

    @Test
    public void wizardReachesTheWarmUpThenFailsWhenTheTrainerFallsSilent() throws Exception {
        activity.findViewById(R.id.start_stop_button).performClick();
        idle();
        assertTrue(content() instanceof RealMapCalibrationText0Fragment);
        activity.findViewById(R.id.next_button).performClick();
        idle();
        assertTrue(content() instanceof RealMapCalibrationText1Fragment);
        activity.findViewById(R.id.next_button).performClick();
        idle();

        // the trainer reports its capabilities, then its speed: the calibration starts with the warm-up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        radio.transmit(2200, FEC, 5, new byte[]{54, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xE8, 0x03, 0x03});
        waitFor(() -> {
            transmitSpeed(20);
            return content() instanceof RealMapCalibrationPhaseFragment;
        });

        // then it stops sending: the watchdog resets the connection until the run fails
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return content() instanceof RealMapCalibrationFailedFragment;
        });
    }
}

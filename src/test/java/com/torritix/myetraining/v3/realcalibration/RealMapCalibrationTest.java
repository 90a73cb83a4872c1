package com.torritix.myetraining.v3.realcalibration;

import static com.torritix.myetraining.v3.settings.SettingsScreens.clickRow;
import static com.torritix.myetraining.v3.settings.SettingsScreens.idle;
import static com.torritix.myetraining.v3.settings.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dsi.ant.AntRadio;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.v2.dashboard.DashboardControllerActivity;
import com.torritix.myetraining.v3.dialog.RealCalibrationDialogFactory;
import com.torritix.myetraining.v3.settings.SettingsTestRider;
import com.torritix.myetraining.v3.settings.UnifiedSettingsControllerActivity;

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
import java.util.Arrays;

/**
 * The real map calibration wizard, opened from the trainer's settings, against the ANT+ FE-C
 * trainer stand-in. Its warm-up and stage counters run on java.util.Timer in real time: the runs
 * to the end use the wizard's debug mode (twelve taps on the trainer picture), whose warm-up lasts
 * 10 s, and each stage its 7 s.
 */
@RunWith(RobolectricTestRunner.class)
public class RealMapCalibrationTest {

    /** ANT+ device type of fitness equipment (FE-C). */
    private static final int FEC = 0x11;
    /** ANT device type of the trainers with a writable real map. */
    private static final int RAX = 0x13;

    private Application app;
    private AntRadio radio;
    private User user;
    private ActivityController<RealMapCalibrationControllerActivity> controller;
    private RealMapCalibrationControllerActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        radio = SettingsTestRider.installAnt(app);
        user = SettingsTestRider.create(app);
    }

    /** Destroying the screen stops the calibration and its timers. */
    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TestDatabase.reset();
    }

    /** Opens the wizard from the settings of the shipped trainer with this code, paired over FE-C. */
    private void openWizard(int trainerCode) {
        SettingsTestRider.pairFec(app, user, trainerCode, "2200");
        // the dashboard, where the app starts, loads the trainer's real map
        Robolectric.buildActivity(DashboardControllerActivity.class).setup();
        idle();
        UnifiedSettingsControllerActivity settings = Robolectric.buildActivity(UnifiedSettingsControllerActivity.class).setup().get();
        idle();
        clickRow(settings.findViewById(R.id.recycler), settings.getString(R.string.real_map_calibration_wizard));
        controller = Robolectric.buildActivity(RealMapCalibrationControllerActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        activity = controller.get();
        idle();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void next() {
        content().getView().findViewById(R.id.next_button).performClick();
        idle();
    }

    /** General data page of the trainer: the speed in mm/s. */
    private void transmitSpeed(double kmh) {
        int mms = (int) Math.round(kmh / 3.6 * 1000);
        radio.transmit(2200, FEC, 5,
                new byte[]{16, 25, 0, 0, (byte) (mms & 0xFF), (byte) (mms >> 8), (byte) 0xFF, 0x30});
    }

    /** From the welcome screen to the trainer's first data, which starts the warm-up. */
    private void start() throws Exception {
        activity.findViewById(R.id.start_stop_button).performClick();
        idle();
        assertTrue(content() instanceof RealMapCalibrationText0Fragment);
        next();
        assertTrue(content() instanceof RealMapCalibrationText1Fragment);
        next();

        // the trainer reports its capabilities, then its speed: the calibration starts with the warm-up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        radio.transmit(2200, FEC, 5, new byte[]{54, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xE8, 0x03, 0x03});
        waitFor(() -> {
            transmitSpeed(20);
            return content() instanceof RealMapCalibrationPhaseFragment;
        });
    }

    /**
     * The rider holds the speed each stage asks for and types, when asked, the power a power meter
     * shows, one value a stage, until the wizard shows the values it measured.
     */
    private void rideTheStages(int... powers) throws Exception {
        int stage = 0;
        long end = System.currentTimeMillis() + 90_000;
        while (!(content() instanceof RealMapCalibrationDoneFragment) && System.currentTimeMillis() < end) {
            Pair<Double, Double> range = activity.getToleranceSpeedRange();
            transmitSpeed(range.second > 0 ? (range.first + range.second) / 2 : 20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof RealCalibrationDialogFactory.GetParameterDialogFragment) {
                    AlertDialog dialog = (AlertDialog) ((RealCalibrationDialogFactory.GetParameterDialogFragment) f).getDialog();
                    ((EditText) dialog.findViewById(R.id.number_input)).setText(Integer.toString(powers[stage++]));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    idle();
                }
            }
            Thread.sleep(100);
        }
        assertEquals(powers.length, stage);
        assertTrue(content() instanceof RealMapCalibrationDoneFragment);
    }

    private void enableDebugMode() {
        for (int i = 0; i < 12; i++) {
            activity.findViewById(R.id.fec_view).performClick();
        }
        assertTrue(activity.isDebugMode());
    }

    @Test
    public void wizardReachesTheWarmUpThenFailsWhenTheTrainerFallsSilent() throws Exception {
        openWizard(52);
        start();

        // then it stops sending: the watchdog resets the connection until the run fails
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return content() instanceof RealMapCalibrationFailedFragment;
        });
    }

    @Test
    public void twoStageRunStoresTheMeasuredPaAndPb() throws Exception {
        openWizard(52);
        enableDebugMode();
        start();
        rideTheStages(95, 260);

        next();
        assertTrue(content() instanceof RealMapCalibrationWellDoneFragment);
        assertEquals(Arrays.asList(95, 260), Arrays.asList(activity.getTrainer().getP1(), activity.getTrainer().getP2()));
    }

    @Test
    public void threeStageRunStoresP1P2P3AndWritesTheMapToTheTrainer() throws Exception {
        openWizard(97);
        enableDebugMode();
        start();
        rideTheStages(70, 160, 300);

        next();
        assertTrue(content() instanceof RealMapCalibrationRWFragment);
        assertEquals(Arrays.asList(70, 160, 300), Arrays.asList(activity.getTrainer().getP1(), activity.getTrainer().getP2(), activity.getTrainer().getP3()));
        // the trainer takes the recalibrated map: presence, firmware 130 (bursts), then its ACK
        waitFor(() -> {
            radio.transmit(2200, RAX, 1, new byte[]{1, 0, 0, 0, 0, 0, 0, 0});
            return radio.getChannels().stream().anyMatch(c -> c.getChannelId() != null
                    && c.getChannelId().getDeviceType() == RAX && !c.getSentData(0x4E).isEmpty());
        });
        radio.transmit(2200, RAX, 1, new byte[]{17, (byte) 130, 0, 0, 0, 0, 0, 0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        radio.transmit(2200, RAX, 1, new byte[]{(byte) 255, 0, 0, 0, 0, 0, 0, 0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(content() instanceof RealMapCalibrationWellDoneFragment);
    }

    @Test
    public void anEmptyValueOnTheDoneScreenKeepsItForCorrection() throws Exception {
        openWizard(52);
        activity.onRealCalibrationPhaseChanged(4);
        idle();
        ((EditText) content().getView().findViewById(R.id.p1_input)).setText("");
        next();
        assertTrue(content() instanceof RealMapCalibrationDoneFragment);
    }

    @Test
    public void aStageScreenOpenedBeforeItIsShownDoesNotCrash() throws Exception {
        openWizard(52);
        // the first stage begins before the warm-up's screen is shown
        activity.onRealCalibrationPhaseChanged(0);
        activity.onRealCalibrationPhaseChanged(1);
        idle();
        assertTrue(content() instanceof RealMapCalibrationPhaseFragment);
    }

    @Test
    public void aFailureWhileTheScreenIsAwayShowsTheFailedScreenOnReturn() throws Exception {
        openWizard(52);
        controller.pause().saveInstanceState(new Bundle()).stop();
        activity.onRealCalibrationPhaseChanged(5);
        controller.start().resume();
        idle();
        assertTrue(content() instanceof RealMapCalibrationFailedFragment);
    }
}

/*
 * Drives the ANT+ calibration managers against an in-process AntRadio that the app binds to as its
 * service. The test transmits device pages on the radio and advances the main looper clock with
 * settle. It then reads both the pages the app sent back and the callbacks recorded by the Host
 * delegate activity. Three tests build a manager directly through start; the last reaches the same
 * flow from the settings screen and checks the closing dialog.
 */
package com.torritix.myetraining.calibration;

import static com.torritix.myetraining.v3.settings.SettingsScreens.clickRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.dsi.ant.AntRadio;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.v3.settings.SettingsTestRider;
import com.torritix.myetraining.v3.settings.UnifiedSettingsControllerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Calibration managers made by CalibrationManager.Factory, run against ANT+ devices on the
 * stand-in radio, through their phases to success or failure.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    /**
     * Passed as the second argument of radio.transmit to choose which sensor a page comes from:
     * the speed sensor, the power meter or the FE-C trainer, as the test comments name them.
     */
    private static final int CSC = 0x79;
    private static final int POWER = 0x0B;
    private static final int FEC = 0x11;

    private Application app;
    private AntRadio radio;
    private Host host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        radio = new AntRadio(8);
        // Routes the app's bind to the ANT service component to this radio, so the managers'
        // channels and their sent data are read from it.
        shadowOf(app).setComponentNameAndServiceForBindService(AntRadio.SERVICE_COMPONENT, radio);
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    /**
     * Moves the main looper clock forward and runs the delayed tasks that fall due within it;
     * settle(61) is what lets the failure tests' timeouts fire.
     */
    private static void settle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Builds an 8-byte payload in which bytes not given stay 0. Values above 127, such as 0xFF,
     * wrap to negative bytes with the same bit pattern.
     */
    private static byte[] page(int... values) {
        byte[] page = new byte[8];
        for (int i = 0; i < values.length; i++) page[i] = (byte) values[i];
        return page;
    }

    private CalibrationManagerFragment start(boolean power) throws Exception {
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress("3300");
        parameters.setCircumference(2070);
        // The trainer address set here, 3300, is the same number that every transmit below uses.
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(1, 0), parameters);
        CalibrationManagerFragment manager = power
                ? CalibrationManager.Factory.INSTANCE.createAntPowerCalibrationManager(user, parameters)
                : CalibrationManager.Factory.INSTANCE.createAntFitnessEquipmentCalibrationManager(user, parameters);
        // commitNow attaches the fragment synchronously, so it is already on Host when
        // startCalibration runs.
        host.getSupportFragmentManager().beginTransaction().add(manager, "calibration").commitNow();
        manager.startCalibration();
        // One second of looper time lets the setup callback reach Host, and the callers check it
        // as setupOk.
        settle(1);
        return manager;
    }

    @Test
    public void powerMeterCalibrationReachesSpeedAndSucceedsWithTheOffset() throws Exception {
        CalibrationManagerFragment manager = start(true);
        assertTrue(host.setupOk);

        // speed sensor: 4 wheel turns of 2070 mm in one second, about 30 km/h
        radio.transmit(3300, CSC, 1, page(0, 0, 0, 0, 0, 0, 0, 0));
        radio.transmit(3300, CSC, 1, page(0, 0, 0, 0, 0x00, 0x04, 4, 0));
        settle(1);
        // the power meter is connected on the first speed: it is asked to calibrate
        radio.transmit(3300, POWER, 5, page(0x10, 1, 0xFF, 80, 0, 0, 200, 0));
        settle(2);
        // The first page sent on channel 1 under 0x4E must be exactly this calibration request.
        assertArrayEquals(page(0x01, 0xAA, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF),
                radio.getChannels().get(1).getSentData(0x4E).get(0));
        assertEquals(CalibrationManager.Phase.WAIT, manager.getCurrentPhase());

        radio.transmit(3300, POWER, 5, page(0x01, 0xAC, 0, 0, 0, 0, 0xF4, 0x01));
        settle(1);
        assertEquals(CalibrationManager.Phase.DONE, manager.getCurrentPhase());
        // Phases must arrive in the order 0 to 3 with none repeated, and success must report
        // offset 500.
        assertEquals(List.of(0, 1, 2, 3), host.phases);
        assertEquals(500, host.successOffset);
    }

    @Test
    public void trainerCalibrationWithoutDataFailsAfterTheTimeout() throws Exception {
        CalibrationManagerFragment manager = start(false);
        assertTrue(host.setupOk);
        // With no pages at all, the manager fails with no data after the timeout and never leaves
        // START.
        settle(61);
        assertEquals(CalibrationManager.FailureReason.REASON_NO_DATA, host.failure);
        assertEquals(CalibrationManager.Phase.START, manager.getCurrentPhase());
    }

    @Test
    public void trainerCalibrationReportsNoSuccessAfterTheTimeout() throws Exception {
        start(false);
        radio.transmit(3300, FEC, 5, page(54, 0xFF, 0xFF, 0xFF, 0xFF, 0xE8, 0x03, 0x03));
        settle(1);
        radio.transmit(3300, FEC, 5, page(16, 25, 0, 0, 0x5C, 0x1B, 0xFF, 0x30));     // speed, no target
        settle(61);
        // The done page arrives only after the timeout, so it must not turn the failure into
        // success. successOffset staying -1 shows that onCalibrationSuccess never ran.
        radio.transmit(3300, FEC, 5, page(0x01, 0x40, 0, 0, 0xF4, 0x01, 0, 0));       // late done, offset 500
        settle(1);
        assertEquals(CalibrationManager.FailureReason.REASON_TARGET_SPEED_NOT_REACHED, host.failure);
        assertEquals(-1, host.successOffset);
    }

    @Test
    public void trainerCalibrationFromTheSettingsEndsWithTheTrainersOffset() throws Exception {
        // Replaces the radio from setUp with the one the settings helper installs, so the
        // transmits and channel reads below use it.
        radio = SettingsTestRider.installAnt(app);
        User user = SettingsTestRider.create(app);
        SettingsTestRider.pairFec(app, user, 86, "3300");
        UnifiedSettingsControllerActivity settings = Robolectric.buildActivity(UnifiedSettingsControllerActivity.class).setup().get();
        idle();
        // Opens the trainer calibration row and confirms its dialog, which starts calibration on
        // the FE-C trainer paired above.
        clickRow(settings.findViewById(R.id.recycler), settings.getString(R.string.trainer_calibration));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1);

        // the test plays the FE-C trainer: capabilities, then its speed, which asks it to calibrate
        radio.transmit(3300, FEC, 5, page(54, 0xFF, 0xFF, 0xFF, 0xFF, 0xE8, 0x03, 0x03));
        settle(1);
        radio.transmit(3300, FEC, 5, page(16, 25, 0, 0, 0x5C, 0x1B, 0xFF, 0x30));
        settle(1);
        // anyMatch is used because the request need not be the first page sent under 0x4E on
        // channel 0; it only has to appear among them.
        assertTrue(radio.getChannels().get(0).getSentData(0x4E).stream()
                .anyMatch(sent -> Arrays.equals(page(0x01, 0x40, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF), sent)));
        radio.transmit(3300, FEC, 5, page(0x02, 0x40, 0x80, 0xFF, 0x58, 0x1B, 0, 0));   // speed reached
        settle(1);
        radio.transmit(3300, FEC, 5, page(0x01, 0x40, 0, 0, 0xF4, 0x01, 0, 0));         // done, offset 500
        settle(1);

        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The closing dialog must show the done-offset message formatted with the string "500".
        assertEquals(settings.getString(R.string.message_calibration_done_offset, "500"), shadowOf(done).getMessage().toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records each delegate callback. A successOffset of -1 or a failure of -100 marks a callback
     * that never ran, and phases keeps every phase change in order.
     */
    public static class Host extends FragmentActivity implements CalibrationManager.Delegate {
        boolean setupOk;
        final List<Integer> phases = new ArrayList<>();
        int successOffset = -1;
        int failure = -100;

        @Override public void onCalibrationManagerSetup(boolean setupOk) { this.setupOk = setupOk; }
        @Override public void onCalibrationPhaseChanged(int phase) { phases.add(phase); }
        @Override public void onCalibrationUpdate() { }
        @Override public void onCalibrationSuccess(int offset) { successOffset = offset; }
        @Override public void onCalibrationFailed(int reason, String message) { failure = reason; }
    }
}

/*
 * Robolectric tests start the Conconi, training and FTP test activities, feed sensor pages through
 * an AntRadio registered as the ANT service, and check each protocol's phases, stored history
 * records and results. setUp binds the radio and the badge service and stores a rider whose
 * parameters name the TRAINER and BELT device numbers, the senders of every transmit call. Tests
 * call startAndRide first; rideUntil then advances the main looper in five-second steps while
 * sending pages, and some tests hand recorded seconds straight to the driver fragment. waitFor and
 * nextSensorSample mix real sleeps with looper idles because the sensors' clock ticks in real
 * time.
 */
package com.torritix.myetraining.v2.conconi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;


import com.dsi.ant.AntRadio;
import com.dsi.ant.AntSupportChecker;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.HistoryHelper;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.driver.conconitest.ConconiTestDriverFragment;
import com.torritix.myetraining.driver.ftptest.FtpTestDriverFragment;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.v2.dialog.TrainingDialogFactory;
import com.torritix.myetraining.v2.trainingtest.TrainingTestControllerActivity;
import com.torritix.myetraining.v3.dialog.FtpTestDialogFactory;
import com.torritix.myetraining.v3.ftptest.FtpTestControllerActivity;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Conconi test, the training test and the FTP test start their protocols on an ANT+ FE-C
 * trainer and a heart-rate belt (sensors part's stand-in radio).
 */
@RunWith(RobolectricTestRunner.class)
public class FitnessTestsTest {

    /**
     * Stored as the trainer address in setUp and used as the sender of every trainer page.
     */
    private static final int TRAINER = 2200;
    /**
     * Stored as the belt address in setUp and used as the sender of every heart-rate page.
     */
    private static final int BELT = 4321;

    private Application app;
    private AntRadio radio;
    private User user;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Bound below as the service behind AntRadio.SERVICE_COMPONENT; every page in the tests is
        // sent through it.
        radio = new AntRadio(8);
        // Declares the ANT system feature present, so the app sees ANT as supported.
        shadowOf(app.getPackageManager()).setSystemFeature(AntSupportChecker.ANT_FEATURE, true);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(AntRadio.SERVICE_COMPONENT), AntRadio.SERVICE_COMPONENT, radio);
        Intent badges = new Intent(app, BadgeService.class);
        // Binding BadgeService returns the binder of a service created through Robolectric, so
        // activities that bind it get a running service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(badges, badges.getComponent(),
                Robolectric.buildService(BadgeService.class, badges).create().get().onBind(badges));
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress(Integer.toString(TRAINER));
        parameters.setTrainerSensorType(Constants.SensorType.ANT_FE);
        parameters.setBeltAddress(Integer.toString(BELT));
        parameters.setWeight(70);
        parameters.setBirthDate(new java.util.Date(0));
        Trainer trainer = SensorsTestRider.trainer(0, 1);
        trainer.setLevels(10);
        user = SensorsTestRider.create(app, trainer, parameters);
        user.setLicence("LICENCE");
        UserHelper.getInstance(app).updateUser(user);
        // as signing up stores it
        StatisticsHelper.getInstance(app).createStatistics(new Statistics(), user.getId());
        // Marks this rider as the current user; commit writes synchronously, before any activity
        // is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Clears every table so records from one test never reach the next.
        TestDatabase.reset();
    }

    private static void settle() {
        // Runs main-looper tasks due within one second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Builds an 8-byte page from the values, each cast to a byte (0xE8 becomes -24), with unset
     * bytes left 0; more than eight values throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] page(int... values) {
        byte[] page = new byte[8];
        for (int i = 0; i < values.length; i++) page[i] = (byte) values[i];
        return page;
    }

    /** Presses start and rides at 20 km/h, 90 rpm, 300 W with a heart rate of 120. */
    private void startAndRide(Activity activity) throws Exception {
        activity.findViewById(R.id.start_stop_button).performClick();
        settle();
        radio.transmit(TRAINER, 17, 5, page(54, 0xFF, 0xFF, 0xFF, 0xFF, 0xE8, 0x03, 0x03));
        for (int i = 0; i < 3; i++) {
            radio.transmit(TRAINER, 17, 5, page(16, 25, 0, 0, 0xB4, 0x15, 0xFF, 0x30));
            radio.transmit(TRAINER, 17, 5, page(25, 0, 90, 0, 0, 0x2C, 0x01, 0));
            radio.transmit(BELT, 120, 1, page(4, 0, 0, 0, 0, 0, 0, 120));
            settle();
            // A real second between rounds, since the sensors' clock ticks each real second and
            // looper idles alone do not move it.
            Thread.sleep(1000);
            settle();
        }
    }

    /** The test's history record, created when the protocol starts. */
    private void assertRecordOfType(int type) {
        // Exactly one record must exist, so only the protocol's start may have created one.
        List<HistoryRecord> records = HistoryHelper.getInstance(app).getAllHistoryRecords(user.getId());
        assertEquals(1, records.size());
        assertEquals(type, records.get(0).getType());
    }

    @Test
    public void conconiTestStartsWithItsFirstPhase() throws Exception {
        ConconiControllerActivity activity = Robolectric.buildActivity(ConconiControllerActivity.class).setup().get();
        settle();
        startAndRide(activity);
        assertEquals(activity.getString(R.string.message_conconi_phase_1),
                ((TextView) activity.findViewById(R.id.phase_value)).getText().toString());
        assertRecordOfType(4);
    }

    @Test
    public void trainingTestStarts() throws Exception {
        TrainingTestControllerActivity activity = Robolectric.buildActivity(TrainingTestControllerActivity.class).setup().get();
        settle();
        startAndRide(activity);
        assertEquals(activity.getString(R.string.button_end),
                ((TextView) activity.findViewById(R.id.start_stop_button)).getText().toString());
        assertRecordOfType(5);
    }

    @Test
    public void ftpTestStartsWithTheWarmUp() throws Exception {
        FtpTestControllerActivity activity = Robolectric.buildActivity(FtpTestControllerActivity.class).setup().get();
        settle();
        startAndRide(activity);
        assertEquals(activity.getString(R.string.ftp_phase_warmup),
                ((TextView) activity.findViewById(R.id.phase_title_label)).getText().toString());
        assertRecordOfType(8);
    }

    @Test
    public void ftpTestTargetKeepsItsColourInTheSprints() throws Exception {
        FtpTestControllerActivity activity = Robolectric.buildActivity(FtpTestControllerActivity.class).setup().get();
        settle();
        startAndRide(activity);
        TextView target = activity.findViewById(R.id.double_view_value2);
        int colour = target.getCurrentTextColor();
        // Rides at 300 W and 120 bpm until the SPRINT phase, then lets one sensor sample be
        // handled, so the screen has updated in the sprint before the colour is compared.
        rideUntil(300, 120, () -> activity.getCurrentPhase() == FtpTestDriverFragment.Phase.SPRINT);
        nextSensorSample();
        assertEquals(colour, target.getCurrentTextColor());
    }

    @Test
    public void ftpTestAsksToTurnOnBluetoothOnceLocationIsGranted() throws Exception {
        Parameters parameters = ParametersHelper.getInstance(app).getParameters(user.getId());
        // Switches the trainer to Bluetooth LE and renews the modification date before the
        // activity is built.
        parameters.setTrainerSensorType(Constants.SensorType.BTLE_TRAINER);
        parameters.setModificationDate(new java.util.Date());
        ParametersHelper.getInstance(app).updateParameters(parameters, user.getId());
        FtpTestControllerActivity activity = Robolectric.buildActivity(FtpTestControllerActivity.class).setup().get();
        settle();

        // the driver asked for location: the rider grants it
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every requested
        // permission is reported granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Rides on while the protocol's clock runs until reached: the sensors send at each step of
     * five seconds, as their connections expect.
     */
    private void rideUntil(int power, int heartRate, BooleanSupplier reached) throws Exception {
        // At most 1000 rounds of 5 s looper time, 5000 s in all; reached is checked before each
        // round, so a condition that is already true sends nothing.
        for (int i = 0; i < 1000 && !reached.getAsBoolean(); i++) {
            radio.transmit(TRAINER, 17, 5, page(16, 25, 0, 0, 0xB4, 0x15, 0xFF, 0x30));
            // Power is split into its low and high byte: 300 gives 44 and 1.
            radio.transmit(TRAINER, 17, 5, page(25, 0, 90, 0, 0, power & 0xFF, power >> 8, 0));
            radio.transmit(BELT, 120, 1, page(4, 0, 0, 0, 0, 0, 0, heartRate));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // A real millisecond, after which idle() runs whatever other threads posted in the
            // meantime.
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails when 1000 rounds were not enough.
        assertTrue("not reached", reached.getAsBoolean());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 2000 rounds of a 2 ms real sleep, about 4 s, each followed by running what was
        // posted to the main looper.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Handles the sensors' next sample: their clock ticks each real second, so the following
     * second is free for recorded samples.
     */
    private static void nextSensorSample() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 2000;
        // Waits while the main looper has nothing queued, up to two real seconds, so the sensors'
        // next tick has posted its sample; the idle after the loop runs it.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A recorded second as the sensors hand it to the driver. */
    private static Bundle recorded(int seconds, int cadence, int power, int heartRate) {
        // Bundle with the keys the driver reads from a sample; speed is 30 and distance is seconds
        // * 8.3, so 1000 s gives 8300.
        Bundle sample = new Bundle();
        sample.putInt(Driver.Keys.SECONDS, seconds);
        sample.putDouble(Driver.Keys.SPEED, 30);
        sample.putDouble(Driver.Keys.DISTANCE, seconds * 8.3);
        sample.putInt(Driver.Keys.CADENCE, cadence);
        sample.putInt(Driver.Keys.POWER, power);
        sample.putInt(Driver.Keys.HEART_RATE, heartRate);
        sample.putLong(Driver.Keys.CURRENT_TIME, System.currentTimeMillis());
        return sample;
    }

    /**
     * First fragment of the given type in the activity's manager, or null.
     */
    private static <T> T fragment(FragmentActivity activity, Class<T> type) {
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    private HistoryRecord storedRecord() {
        // Always the first record; throws IndexOutOfBoundsException when none is stored.
        return HistoryHelper.getInstance(app).getAllHistoryRecords(user.getId()).get(0);
    }

    /**
     * Rides the Conconi test to its last phase, then its recorded seconds (power rises, the heart
     * rate bends at 240 W; from the 170th on, the cadence given) and ends it.
     */
    private ConconiControllerActivity conconiEndedWithFinalCadence(int cadence) throws Exception {
        ConconiControllerActivity activity = Robolectric.buildActivity(ConconiControllerActivity.class).setup().get();
        settle();
        startAndRide(activity);
        // Rides until the second half of the third phase, then lets one sensor sample be handled.
        rideUntil(300, 120, () -> activity.getCurrentPhase() == ConconiTestDriverFragment.Phase.THIRD_SECOND_HALF);
        nextSensorSample();
        // Four minutes of looper time carry the protocol on, and waitFor then checks for the
        // fourth phase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        waitFor(() -> activity.getCurrentPhase() == ConconiTestDriverFragment.Phase.FOURTH);

        // Samples go straight to the driver fragment's onSampleCollected instead of through the
        // radio.
        ConconiTestDriverFragment driver = fragment(activity, ConconiTestDriverFragment.class);
        for (int i = 0; i < 180; i++) {
            // Heart rate climbs 1 bpm per 2 s to 159 at i = 119, then 1 bpm per 7 s up to 168 at i
            // = 179, while power 120 + i reaches 240 W at the bend, i = 120.
            int heartRate = i < 120 ? 100 + i / 2 : 160 + (i - 120) / 7;
            // Seconds start at 1000; cadence is 60 for the first 170 samples and the given value
            // for the last 10.
            driver.onSampleCollected(recorded(1000 + i, i < 170 ? 60 : cadence, 120 + i, heartRate));
        }
        // Ends the test as if the rider had confirmed leaving it.
        activity.onTrainingExitConfirmed();
        settle();
        return activity;
    }

    @Test
    public void conconiTestFindsTheThresholdAndSavesIt() throws Exception {
        // the rider sprints at the end
        ConconiControllerActivity activity = conconiEndedWithFinalCadence(70);

        assertEquals(activity.getString(R.string.message_test_completed), ShadowToast.getTextOfLatestToast());
        // Waits until the stored record's vote is positive before reading the result; storedRecord
        // throws while no record exists.
        waitFor(() -> storedRecord().getVote() > 0);
        HistoryRecord record = storedRecord();
        // All 180 samples handed to the driver are stored with the record.
        assertEquals(180, HistoryHelper.getInstance(app).getSamples(record.getId()).size());
        assertTrue("threshold power " + record.getPower(), record.getPower() > 200 && record.getPower() < 300);
        assertTrue("threshold heart rate " + record.getHeartRate(), record.getHeartRate() > 140 && record.getHeartRate() < 175);
    }

    @Test
    public void conconiTestWithoutASprintShowsTheInvalidTestNotice() throws Exception {
        // the cadence never goes above its target
        ConconiControllerActivity activity = conconiEndedWithFinalCadence(60);

        // The final cadence stays at 60 like the rest, so no sprint is found and the invalid-test
        // toast is shown.
        assertEquals(activity.getString(R.string.message_conconi_acceleration_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trainingTestEndsWithItsEvaluationAndOffersATraining() throws Exception {
        TrainingTestControllerActivity activity = Robolectric.buildActivity(TrainingTestControllerActivity.class).setup().get();
        settle();
        startAndRide(activity);
        // Phase 2 is reached at 300 W and 120 bpm.
        rideUntil(300, 120, () -> activity.getCurrentPhase() == 2);
        // the heart rate reaches the target (82.8% of 220 minus age): the third phase starts
        rideUntil(400, 185, () -> activity.getCurrentPhase() == 3);
        rideUntil(400, 185, () -> true);
        // A real 1.1 s so the sensors' clock ticks before riding on.
        Thread.sleep(1100);
        // its ten minutes end the test: it is evaluated and a training is offered
        rideUntil(400, 185, () -> fragment(activity, TrainingDialogFactory.GenerateTrainingDialogFragment.class) != null);

        // Waits until the evaluation has stored a positive critical power.
        waitFor(() -> storedRecord().getCriticalPower() > 0);
        HistoryRecord record = storedRecord();
        // 220 * 0.92 = 202.4, compared within 0.001.
        assertEquals(220 * 0.92, record.getThresholdHeartRate(), 0.001);
        assertTrue(record.getCriticalHeartRate() > record.getInitialHeartRate());
        // 70 is the rider's weight set in setUp, so the category equals critical power divided by
        // that weight.
        assertEquals(record.getCriticalPower() / 70, record.getBikerCategory(), 0.001);
        assertTrue("threshold power " + record.getThresholdPower(), record.getThresholdPower() > record.getCriticalPower());
    }

    @Test
    public void ftpTestSavesNinetyFivePercentOfTheTwentyMinutes() throws Exception {
        FtpTestControllerActivity activity = Robolectric.buildActivity(FtpTestControllerActivity.class).setup().get();
        settle();
        startAndRide(activity);
        rideUntil(300, 120, () -> activity.getCurrentPhase() == FtpTestDriverFragment.Phase.TEST);

        // the recorded twenty minutes at 250 W
        FtpTestDriverFragment driver = fragment(activity, FtpTestDriverFragment.class);
        int start = 0;
        for (int phase = FtpTestDriverFragment.Phase.WARM_UP; phase < FtpTestDriverFragment.Phase.TEST; phase++) {
            // Sums the durations of the phases before TEST, so the first recorded second lines up
            // with TEST's start; this relies on the phase constants being consecutive from
            // WARM_UP.
            start += driver.getPhaseDuration(phase);
        }
        // One sample every 10 s across the TEST phase's duration, each at 90 rpm, 250 W and 160
        // bpm.
        for (int t = 0; t < driver.getPhaseDuration(FtpTestDriverFragment.Phase.TEST); t += 10) {
            driver.onSampleCollected(recorded(start + t, 90, 250, 160));
        }
        settle();
        // Riding on to final recovery ends the TEST phase, whose result is then checked.
        rideUntil(300, 120, () -> activity.getCurrentPhase() == FtpTestDriverFragment.Phase.FINAL_RECOVERY);

        assertTrue(fragment(activity, FtpTestDialogFactory.FtpResultDialogFragment.class) != null);
        // 95% of 250 W is 237.5, shown and saved as 238.
        assertEquals(activity.getString(R.string.message_ftp_result, 238),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(238, ParametersHelper.getInstance(app).getParameters(user.getId()).getFtp());
    }
}

/*
 * Runs the training drivers and the pedaling analysis under Robolectric against the AntRadio set
 * up in setUp. Each test stores a rider with SensorsTestRider, attaches the driver fragment to a
 * small host activity, starts the connection and pushes ANT pages through radio.transmit. It then
 * lets the main looper run and checks the Bundles the host collected through its listener. The
 * host classes record what the driver reports, and their getPower and getLevel answers are the
 * targets the driver works to. tearDown resets the database, which also ends activities left open.
 */
package com.torritix.myetraining.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dsi.ant.AntRadio;
import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.channel.AntChannel;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.driver.calculators.NormalizedPowerCalculator;
import com.torritix.myetraining.driver.ftptest.FtpTestDriverFragment;
import com.torritix.myetraining.driver.levelmode.LevelModeDriverFragment;
import com.torritix.myetraining.driver.pedaling.PedalingAnalysisManager;
import com.torritix.myetraining.driver.powermode.PowerModeDriverFragment;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Training drivers made by DriverFactory, fed by the sensors their component connects (an ANT+
 * trainer on the stand-in radio), computing each second's sample and driving the trainer.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {

    private Application app;
    private AntRadio radio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The application's bind request for the ANT service component is answered with this
        // radio, so the channels the driver opens show up in radio.getChannels().
        radio = new AntRadio(8);
        shadowOf(app).setComponentNameAndServiceForBindService(AntRadio.SERVICE_COMPONENT, radio);
        // Declares the ANT system feature, so the app's ANT support check passes.
        shadowOf(app.getPackageManager()).setSystemFeature(AntSupportChecker.ANT_FEATURE, true);
    }

    @After
    public void tearDown() throws Exception {
        // Because it is called from @After, reset also destroys the activities the test built
        // before it closes the database.
        TestDatabase.reset();
    }

    private static void settle() {
        // Advances Robolectric's main-looper clock by one second, running the tasks that are
        // posted or fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static byte[] page(int... values) {
        // An 8-byte payload: positions past the given values stay zero and each int is cast to a
        // byte, so 0xFF becomes -1. For example, page(1, 80) is {1, 80, 0, 0, 0, 0, 0, 0}.
        byte[] page = new byte[8];
        for (int i = 0; i < values.length; i++) page[i] = (byte) values[i];
        return page;
    }

    @Test
    public void powerModeSendsTheTargetPowerAndComputesSamplesFromTheTrainer() throws Exception {
        Parameters parameters = new Parameters();
        // The address string matches the first argument passed to radio.transmit below.
        parameters.setTrainerAddress("2200");
        parameters.setTrainerSensorType(Constants.SensorType.ANT_FE);
        parameters.setWeight(70);
        Trainer trainer = SensorsTestRider.trainer(1, 0);
        User user = SensorsTestRider.create(app, trainer, parameters);
        Host host = Robolectric.buildActivity(Host.class).setup().get();

        // Type 0 gives the power-mode driver, whose listener is Host.
        Driver driver = DriverFactory.getInstance().createDriver(parameters, user, trainer, 0);
        // The driver is a Fragment and must be attached before initialize receives the host.
        host.getSupportFragmentManager().beginTransaction().add((Fragment) driver, "driver").commitNow();
        driver.initialize(host);
        driver.startConnection();
        settle();
        // The first channel the driver opened; the payloads it sends are recorded on it.
        AntChannel channel = radio.getChannels().get(0);
        // Three trainer pages are delivered before training starts, and the settle that follows
        // lets the driver report incoming data to the host.
        radio.transmit(2200, 17, 5, page(54, 0xFF, 0xFF, 0xFF, 0xFF, 0xE8, 0x03, 0x03));
        radio.transmit(2200, 17, 5, page(16, 25, 0, 0, 0xB4, 0x15, 0xFF, 0x30));
        radio.transmit(2200, 17, 5, page(25, 0, 90, 0, 0, 0xF4, 0x01, 0));
        settle();
        assertTrue(host.incomingData);

        driver.startTraining();
        // Waits in real time, up to 40 rounds of 100 ms, idling the main looper each round, until
        // two samples have been posted.
        for (int i = 0; i < 40 && host.samples.size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        driver.stopTraining();

        assertTrue(host.samples.size() >= 2);
        Bundle sample = host.samples.get(1);
        // POWER_SENT is Host.getPower's 150. With every sample at 500 W, normalized power is also
        // 500.
        assertEquals(150, sample.getInt(Driver.Keys.POWER_SENT));
        assertEquals(500, sample.getInt(Driver.Keys.POWER));
        assertEquals(20.0, sample.getDouble(Driver.Keys.SPEED), 0.01);
        assertEquals(90, sample.getInt(Driver.Keys.CADENCE));
        assertEquals(500.0, sample.getDouble(Driver.Keys.NORMALIZED_POWER), 0.01);
        assertEquals(1, sample.getInt(Driver.Keys.CALORIES)); // 2 x 500 W x 0.001 / 4.18 / 0.25
        // target power page: 150 W in 0.25 W steps = 600 = 0x0258
        assertArrayEquals(page(49, 0, 0, 0, 0, 0, 0x58, 0x02), channel.getSentData(0x4F).get(1));
        // stopTraining reports exactly one stop to the host.
        assertEquals(1, host.stopped);

        // the session's evaluation, from the samples the driver collected
        List<HistoryRecord.Sample> samples = new ArrayList<>();
        // Each collected Bundle becomes a history sample, with times 1, 2, 3 and so on in the
        // order collected.
        for (Bundle collected : host.samples) {
            HistoryRecord.Sample s = new HistoryRecord.Sample();
            s.setPower(collected.getInt(Driver.Keys.POWER));
            s.setSpeed(collected.getDouble(Driver.Keys.SPEED));
            s.setCadence(collected.getInt(Driver.Keys.CADENCE));
            s.setTime(samples.size() + 1);
            samples.add(s);
        }
        HistoryRecord record = new HistoryRecord();
        record.setDate(new Date());
        // The driver supplies its own evaluator, which writes its results into record.
        Evaluator evaluator = driver.createTrainingEvaluator(record);
        final boolean[] called = {false};
        // The one-element array lets the lambda set a flag showing that evaluate finished.
        evaluator.setCallback(() -> called[0] = true);
        evaluator.setSamples(samples);
        evaluator.evaluate();
        assertTrue(called[0]);
        // With every sample at 500 W, the average and maximum are both 500, and the duration
        // equals the sample count because the times run from 1 to n.
        assertEquals(500.0, record.getAveragePower(), 0.01);
        assertEquals(500, record.getMaxPower());
        assertEquals(samples.size(), record.getDuration());
    }

    @Test
    public void levelModeInterpolatesThePowerOfTheLevelFromTheTrainersCurves() throws Exception {
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress("2300");
        // Circumference for the wheel-speed sensor; with the four turns per second sent below, the
        // speed must exceed 25.
        parameters.setCircumference(2070);
        Trainer trainer = SensorsTestRider.trainer(1, 0);
        // Unit MAG1 selects the power curves that level mode reads; the formula below is its
        // level-3 curve.
        trainer.setUnit("MAG1");
        User user = SensorsTestRider.create(app, trainer, parameters);
        LevelHost host = Robolectric.buildActivity(LevelHost.class).setup().get();

        // Type 1 gives the level-mode driver, whose level comes from LevelHost.getLevel, which
        // returns 3.
        Driver driver = DriverFactory.getInstance().createDriver(parameters, user, trainer, 1);
        host.getSupportFragmentManager().beginTransaction().add((Fragment) driver, "driver").commitNow();
        driver.initialize(host);
        driver.startConnection();
        settle();
        // speed and cadence sensor: 4 wheel turns in one second
        radio.transmit(2300, 0x79, 1, page(0, 0, 0, 0, 0, 0, 0, 0));
        radio.transmit(2300, 0x79, 1, page(0, 0, 0, 0, 0x00, 0x04, 4, 0));
        settle();

        driver.startTraining();
        // Waits in real time, up to 30 rounds of 100 ms, for the first sample.
        for (int i = 0; i < 30 && host.samples.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        driver.stopTraining();

        Bundle sample = host.samples.get(0);
        double speed = sample.getDouble(Driver.Keys.SPEED);
        assertTrue(speed > 25);
        // MAG1 level 3: 0.04 v^2 + 4.4 v
        int expected = (int) (0.04 * speed * speed + 4.4 * speed);
        // In level mode the measured, sent and theoretical powers are all equal to the curve
        // value.
        assertEquals(expected, sample.getInt(Driver.Keys.POWER));
        assertEquals(expected, sample.getInt(Driver.Keys.POWER_SENT));
        assertEquals(expected, sample.getInt(Driver.Keys.THEORETICAL_POWER));
    }

    @Test
    public void normalizedPowerIsTheFourthRootOfTheMeanFourthPower() {
        // Each addPowerValue returns the running normalized power, and the second call's result,
        // about 170.75, is the one checked.
        NormalizedPowerCalculator calculator = NormalizedPowerCalculator.Factory.INSTANCE.newInstance();
        calculator.addPowerValue(100);
        // (100^4 + 200^4) / 2 = 8.5e8
        assertEquals(Math.pow(8.5e8, 0.25), calculator.addPowerValue(200), 0.01);
    }

    @Test
    public void grantedLocationLetsTheDriverAskToTurnOnBluetooth() throws Exception {
        Parameters parameters = new Parameters();
        // With BTLE_TRAINER, attaching the driver is enough for it to ask for permissions, without
        // initialize or startConnection.
        parameters.setTrainerSensorType(Constants.SensorType.BTLE_TRAINER);
        Trainer trainer = SensorsTestRider.trainer(1, 0);
        User user = SensorsTestRider.create(app, trainer, parameters);
        LevelHost host = Robolectric.buildActivity(LevelHost.class).setup().get();
        Driver driver = DriverFactory.getInstance().createDriver(parameters, user, trainer, 1);
        host.getSupportFragmentManager().beginTransaction().add((Fragment) driver, "driver").commitNow();

        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        // The permissions are granted, and the result is delivered with a zero code for each one,
        // which is PackageManager.PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // The driver then starts the system request to turn on Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host).getNextStartedActivity().getAction());
    }

    @Test
    public void ftpTestStoppedAndDetachedBeforeTheEndNoticeRunsDoesNotCrash() throws Exception {
        FtpHost host = Robolectric.buildActivity(FtpHost.class).setup().get();
        Driver driver = ftpDriver(host);

        // Stopping and then removing the fragment before idling lets callbacks posted earlier run
        // after detachment; the host must see no termination.
        driver.stopTraining();
        host.getSupportFragmentManager().beginTransaction().remove((Fragment) driver).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, host.terminated);
    }

    @Test
    public void ftpTestPhaseTimerHoldsWhileTheRiderIsPaused() throws Exception {
        FtpHost host = Robolectric.buildActivity(FtpHost.class).setup().get();
        Driver driver = ftpDriver(host);
        driver.startTraining();
        // Waits in real time, up to 100 rounds of 10 ms, for the driver to report the warm-up
        // phase.
        for (int i = 0; i < 100 && host.phase != FtpTestDriverFragment.Phase.WARM_UP; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // paused past the 20 minute warm-up: the warm-up is still on
        driver.pauseTraining();
        // Moves the looper clock 25 minutes while paused; the sleep gives the driver's own threads
        // time to post before the final idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(25));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FtpTestDriverFragment.Phase.WARM_UP, host.phase);

        // the warm-up's remaining time runs only once resumed
        driver.resumeTraining();
        // 21 minutes covers the whole 20-minute warm-up even if none of it had run before the
        // pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FtpTestDriverFragment.Phase.SPRINT, host.phase);
        driver.stopTraining();
    }

    /** An FTP test driver (type 8) added to the host and initialized. */
    private Driver ftpDriver(FtpHost host) throws Exception {
        // No startConnection is called, so the FTP tests run the driver without any sensor data.
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress("2400");
        Trainer trainer = SensorsTestRider.trainer(1, 0);
        User user = SensorsTestRider.create(app, trainer, parameters);
        Driver driver = DriverFactory.getInstance().createDriver(parameters, user, trainer, 8);
        host.getSupportFragmentManager().beginTransaction().add((Fragment) driver, "driver").commitNow();
        driver.initialize(host);
        return driver;
    }

    /**
     * Counts terminations and keeps the last phase reported; it always answers mechanical level 0.
     */
    public static class FtpHost extends FragmentActivity implements FtpTestDriverFragment.DriverListener {
        int terminated;
        int phase = FtpTestDriverFragment.Phase.NONE;

        @Override public void onPhaseUpdated(int phase) { this.phase = phase; }
        @Override public int getMechanicalLevel() { return 0; }
        @Override public void onTestTerminated(boolean regular) { terminated++; }
        @Override public void onSampleCollected(Bundle sample) { }
        @Override public void onConnectionStarted() { }
        @Override public void onIncomingData(boolean received) { }
    }

    /**
     * Always answers level 3, the level whose curve the level-mode test checks, and keeps every
     * sample.
     */
    public static class LevelHost extends FragmentActivity implements LevelModeDriverFragment.DriverListener {
        final List<Bundle> samples = new ArrayList<>();

        @Override public void onTrainingStopped() { }
        @Override public int getLevel() { return 3; }
        @Override public void onSampleCollected(Bundle sample) { samples.add(sample); }
        @Override public void onConnectionStarted() { }
        @Override public void onIncomingData(boolean received) { }
    }

    @Test
    public void pedalingAnalysisTurnsEachPedalStrokeIntoASample() throws Exception {
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress("3100");
        Trainer trainer = SensorsTestRider.trainer(1, 0);
        trainer.setCode(72);
        User user = SensorsTestRider.create(app, trainer, parameters);
        // The user id is committed to the default preferences before the host and manager are
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
        PedalingHost host = Robolectric.buildActivity(PedalingHost.class).setup().get();
        // The manager is a Fragment made by its own factory and attached to PedalingHost, which
        // implements its Delegate.
        PedalingAnalysisManager manager = PedalingAnalysisManager.Factory.INSTANCE.newPedalingAnalysisManager();
        host.getSupportFragmentManager().beginTransaction().add((Fragment) manager, "pedaling").commitNow();

        // startConnection is called without an initialize step, unlike the drivers.
        manager.startConnection();
        settle();
        radio.transmit(3100, 0x0B, 5, page(0x10, 1, 0xFF, 80, 0, 0, 200, 0));
        settle();
        // one stroke: 24 samples, two of them missing (0xFFF)
        radio.transmit(3100, 0x2C, 0, page(1, 80, 100, 0, 120, 0, 0xFF, 0x0F));
        for (int p = 2; p <= 7; p++)
            radio.transmit(3100, 0x2C, 0, page(p, 0, 100, 0, 100, 0, 100, 0));
        radio.transmit(3100, 0x2C, 0, page(8, 0, 80, 0, 100, 0, 0xFF, 0x0F));
        settle();

        assertTrue(host.incomingData);
        assertEquals(1, host.samples.size());
        Bundle sample = host.samples.get(0);
        assertEquals(80, sample.getInt(PedalingAnalysisManager.Keys.CADENCE));
        assertEquals(120, sample.getInt(PedalingAnalysisManager.Keys.MAX_POWER));
        assertEquals(80, sample.getInt(PedalingAnalysisManager.Keys.MIN_POWER));
        // The average is 100 with a maximum of 120 and a minimum of 80. Uniformity is average over
        // maximum as a percentage: 100 / 120 × 100 ≈ 83.33.
        assertEquals(100.0, sample.getDouble(PedalingAnalysisManager.Keys.AVG_POWER), 0.001);
        assertEquals(100.0 / 120.0 * 100.0, sample.getDouble(PedalingAnalysisManager.Keys.UNIFORMITY), 0.001);
        // the rider stops pushing: a stroke of zeros has no uniformity
        radio.transmit(3100, 0x2C, 0, page(1, 80));
        for (int p = 2; p <= 8; p++) radio.transmit(3100, 0x2C, 0, page(p));
        settle();
        // Such a stroke has a maximum of 0, where average over maximum would be 0/0; the sample
        // must report 0 instead.
        assertEquals(0.0, host.samples.get(1).getDouble(PedalingAnalysisManager.Keys.UNIFORMITY), 0.0);
        // The settle lets any work posted by stop run before tearDown closes the database.
        manager.stop();
        settle();
    }

    /**
     * Keeps every analysis and the last incoming-data flag, ignores the other callbacks and
     * returns level 0.
     */
    public static class PedalingHost extends FragmentActivity implements PedalingAnalysisManager.Delegate {
        final List<Bundle> samples = new ArrayList<>();
        boolean incomingData;

        @Override public void onIncomingData(boolean hasIncomingData) { incomingData = hasIncomingData; }
        @Override public void onConnectionStarted() { }
        @Override public void onSampleCollected(Bundle analysis) { samples.add(analysis); }
        @Override public void onTick(int seconds) { }
        @Override public void onAnalysisStopped() { }
        @Override public int getLevel() { return 0; }
        @Override public void onLog(String tag, String message) { }
    }

    /**
     * Answers a target power of 150, which the power-mode test expects as POWER_SENT and in the
     * sent page, and counts onTrainingStopped calls.
     */
    public static class Host extends FragmentActivity implements PowerModeDriverFragment.DriverListener {
        final List<Bundle> samples = new ArrayList<>();
        boolean incomingData;
        int stopped;

        @Override public void onTrainingStopped() { stopped++; }
        @Override public int getPower() { return 150; }
        @Override public void onSampleCollected(Bundle sample) { samples.add(sample); }
        @Override public void onConnectionStarted() { }
        @Override public void onIncomingData(boolean received) { incomingData = received; }
    }
}

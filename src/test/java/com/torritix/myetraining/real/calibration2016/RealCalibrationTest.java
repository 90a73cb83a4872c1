/*
 * Drives a real calibration against a simulated ANT radio. The test plays the trainer, and a
 * separate power meter when one is configured, by pushing pages into the radio, while a Host
 * activity records every delegate callback. The manager is a fragment built by the Factory from a
 * user and settings stored through SensorsTestRider. Time moves by idling the main looper for
 * given durations, with short real-time waits where a result may appear without the looper
 * running. The database is reset after each test.
 */
package com.torritix.myetraining.real.calibration2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dsi.ant.AntRadio;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The real calibration of a RealAxiom trainer through RealCalibrationManager.Factory: its speed
 * starts the warm-up, and a trainer that then goes silent makes the run fail after the resets.
 */
@RunWith(RobolectricTestRunner.class)
public class RealCalibrationTest {

    /**
     * The trainer's device number on the radio; the settings' trainer address is set to this
     * value.
     */
    private static final int TRAINER = 7700;

    @After
    public void tearDown() throws Exception {
        // Clears the user and trainer that open stores, so they do not carry over into the next
        // test.
        TestDatabase.reset();
    }

    /**
     * Every ANT page is eight bytes; unspecified bytes stay 0, and each value is cut to its low
     * byte.
     */
    private static byte[] page(int... values) {
        byte[] page = new byte[8];
        for (int i = 0; i < values.length; i++) page[i] = (byte) values[i];
        return page;
    }

    private AntRadio radio;
    private Host host;
    private ActivityController<Host> controller;

    /** A RealAxiom trainer at TRAINER with these settings, and its calibration manager in a host. */
    private RealCalibrationManager open(Parameters parameters) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        radio = new AntRadio(8);
        // The radio object is bound to the ANT service component, so the app's bind request
        // reaches this simulated radio.
        shadowOf(app).setComponentNameAndServiceForBindService(AntRadio.SERVICE_COMPONENT, radio);
        parameters.setTrainerAddress(Integer.toString(TRAINER));
        parameters.setCircumference(2070);
        Trainer trainer = SensorsTestRider.trainer(2, 0);
        trainer.setUnit("SMART1");
        User user = SensorsTestRider.create(app, trainer, parameters);
        // setup drives the activity to the resumed state before the fragment is added.
        controller = Robolectric.buildActivity(Host.class).setup();
        host = controller.get();
        RealCalibrationManager manager = RealCalibrationManager.Factory.getInstance().create(user, parameters);
        // commitNow attaches the manager synchronously, so it is ready before start is called; the
        // cast is needed because the Factory returns the manager type.
        host.getSupportFragmentManager().beginTransaction().add((Fragment) manager, "calibration").commitNow();
        return manager;
    }

    /** Starts the run; the trainer answers on its own channel and sends its speed. */
    private void startAndRide(RealCalibrationManager manager) throws Exception {
        manager.start();
        // idleFor advances the looper clock, so work the manager has delayed actually runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        radio.transmit(TRAINER, 0x13, 1, page(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        radio.transmit(TRAINER, 0x79, 1, page(0, 0, 0, 0, 0, 0, 0, 0));
        radio.transmit(TRAINER, 0x79, 1, page(0, 0, 0, 0, 0x00, 0x04, 4, 0));
    }

    @Test
    public void warmUpStartsOnTheTrainersSpeedAndALostTrainerFailsTheRun() throws Exception {
        RealCalibrationManager manager = open(new Parameters());
        assertTrue(host.setupOk);
        // With no power address set, the manager cannot read power; the second test sets one and
        // expects true.
        assertTrue(!manager.canReadPower());

        startAndRide(manager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(RealCalibrationManager.Phase.WARM_UP, manager.getCurrentPhase());
        assertTrue(host.incomingData);

        // silence: the speed watchdog resets the connection until the collector gives up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // Waits up to 5 s in real time without running the looper, since the failure is expected
        // to arrive off the main thread.
        for (int i = 0; i < 50 && !host.phases.contains(RealCalibrationManager.Phase.FAILED); i++) {
            Thread.sleep(100);
        }
        manager.stop();
        shadowOf(Looper.getMainLooper()).idle();

        // The cast makes this compare two ints, because the list stores Integer values and the
        // phase is an int.
        assertEquals(RealCalibrationManager.Phase.WARM_UP, (int) host.phases.get(0));
        assertTrue(host.phases.contains(RealCalibrationManager.Phase.FAILED));
        // Samples were collected while the trainer was still sending, before the silence.
        assertTrue(host.samples.size() > 0);
    }

    @Test
    public void aResetReconnectsTheSeparatePowerMeter() throws Exception {
        Parameters parameters = new Parameters();
        parameters.setPowerAddress("3300");
        RealCalibrationManager manager = open(parameters);
        assertTrue(manager.canReadPower());

        startAndRide(manager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the power meter is connected on the first speed; its first page starts the warm-up
        radio.transmit(3300, 0x0B, 5, page(0x10, 1, 0xFF, 80, 0, 0, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(RealCalibrationManager.Phase.WARM_UP, manager.getCurrentPhase());

        // 10 s of silence: the watchdog resets the connection and reconnects after 1 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        radio.transmit(3300, 0x0B, 5, page(0x10, 2, 0xFF, 80, 0, 0, 150, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Samples from before the reset are dropped, so the wait below sees only what arrives
        // after the reconnect.
        host.samples.clear();
        // Up to 30 rounds of 100 ms, each running the looper, until a fresh sample arrives.
        for (int i = 0; i < 30 && host.samples.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        manager.stop();
        shadowOf(Looper.getMainLooper()).idle();

        // The first sample after the reconnect carries 150, the power from the page sent after the
        // reset, not the 200 of the first page.
        assertEquals(150, host.samples.get(0).getInt(Driver.Keys.POWER));
    }

    @Test
    public void aCalibrationRestoredFromSavedStateCanBeAborted() throws Exception {
        open(new Parameters());
        Bundle state = new Bundle();
        // The activity is stopped and its state saved, as the system does before it kills a
        // process.
        controller.pause().stop().saveInstanceState(state);
        // a new host, as after the process was killed: the manager is restored without its setup
        Host restored = Robolectric.buildActivity(Host.class).setup(state).get();
        // Preset to true, so a false afterwards shows that abort itself reported no incoming data.
        restored.incomingData = true;
        ((RealCalibrationManager) restored.getSupportFragmentManager().findFragmentByTag("calibration")).abort();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!restored.incomingData);
    }

    /**
     * Records the delegate callbacks for the tests to read. The lists are copy-on-write, so a
     * callback may append while a test thread reads them.
     */
    public static class Host extends FragmentActivity implements RealCalibrationManager.Delegate {
        boolean setupOk;
        boolean incomingData;
        final List<Integer> phases = new CopyOnWriteArrayList<>();
        final List<Bundle> samples = new CopyOnWriteArrayList<>();

        @Override public void onRealCalibrationManagerSetup(boolean success) { setupOk = success; }
        @Override public void onIncomingData(boolean hasIncomingData) { incomingData = hasIncomingData; }
        @Override public void onRealCalibrationPhaseChanged(int phase) { phases.add(phase); }
        @Override public void onManualPowerInsertRequired() { }
        @Override public void onConnectionStarted() { }
        @Override public void onSampleCollected(Bundle b) { samples.add(b); }
        @Override public void onStabilityAreaEntered() { }
        @Override public void onStabilityAreaExited() { }
        @Override public void onRealCalibrationWarmUpSecondsElapsed(int seconds) { }
    }
}

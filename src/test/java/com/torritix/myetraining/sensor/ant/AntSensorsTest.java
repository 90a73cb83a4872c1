/*
 * Tests ANT+ sensor handling through the app's sensor factory, scanner and channel code, all bound
 * to an AntRadio with eight channels that Robolectric returns when the app binds the ANT radio
 * service. Each test stores a rider with its trainer and parameters, builds a sensor or scanner
 * for that rider, moves the main looper's clock forward so binding and channel setup finish, then
 * has the radio transmit 8-byte pages from given device numbers and types. Results are checked two
 * ways: the values decoded into a Recorder listener, and the pages the app sent, read back from
 * the channel by message id. The stored rider is reset after each test.
 */
package com.torritix.myetraining.sensor.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dsi.ant.AntRadio;
import com.dsi.ant.channel.AntChannel;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.FitnessEquipment;
import com.torritix.myetraining.sensor.HeartRateSensor;
import com.torritix.myetraining.sensor.PedalingAnalyzable;
import com.torritix.myetraining.sensor.PedalingAnalyzableSensor;
import com.torritix.myetraining.sensor.PowerSensor;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.SensorScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * ANT+ sensors through the app's factory, scanner and channel controllers, on the stand-in radio:
 * devices transmit data pages, the app's decoders turn them into values, and what the app sends
 * to the trainer is read back from the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class AntSensorsTest {

    private Application app;
    private AntRadio radio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        radio = new AntRadio(8);
        // Every bindService call for the ANT radio component is answered with this radio, so all
        // channels the app opens show up in radio.getChannels() in the order they were opened.
        shadowOf(app).setComponentNameAndServiceForBindService(AntRadio.SERVICE_COMPONENT, radio);
    }

    @After
    public void tearDown() throws Exception {
        // Each test stores its own rider, so the database is reset to keep tests independent.
        TestDatabase.reset();
    }

    /** Binding, the 500 ms acquire poll and the channel setup responses. */
    private static void settle() {
        // Advances the main looper's clock by one second, running every task due in that time
        // rather than waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Builds an 8-byte payload: the given values fill the first bytes and the rest stay 0; each
     * value is cut to its low 8 bits, so 0xFF becomes the byte -1. For example, page(0x10) is 0x10
     * followed by seven zeros.
     */
    private static byte[] page(int... values) {
        byte[] page = new byte[8];
        for (int i = 0; i < values.length; i++) page[i] = (byte) values[i];
        return page;
    }

    @Test
    public void scanFindsEachKindOnceAndStopReleasesTheChannel() throws Exception {
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(1, 0), new Parameters());
        // The rider has no stored addresses, so the scanner has nothing paired to narrow the
        // search.
        SensorScanner scanner = new AntSensorFactory(user.getId(), app).createSensorScanner();
        final List<SensorScanner.DeviceInfo> found = new ArrayList<>();
        scanner.setOnDeviceFoundListener(found::add);

        scanner.scanForPower();
        settle();
        AntChannel channel = radio.getChannels().get(0);
        assertTrue(channel.isOpen());
        // Device number 0 on the scan channel means it accepts any device of the searched type.
        assertEquals(0, channel.getChannelId().getDeviceNumber());
        // A heart-rate belt and two identical pages from power meter 777 are sent; only the meter
        // is reported, and only once.
        radio.transmit(501, AntUtil.Defines.HRM_DEVICE_TYPE, 1, page(0));
        radio.transmit(777, AntUtil.Defines.PWR_DEVICE_TYPE, 5, page(0x10));
        radio.transmit(777, AntUtil.Defines.PWR_DEVICE_TYPE, 5, page(0x10));
        settle();
        scanner.stopScan();
        settle();

        assertEquals(1, found.size());
        assertEquals("777", found.get(0).getAddress());
        // 2 is the type the scanner reports for this power meter.
        assertEquals(2, found.get(0).getType());
        assertTrue(channel.isReleased());

        // a scan started right after a stop keeps its channel
        scanner.stopScan();
        scanner.scanForPower();
        settle();
        assertTrue(radio.getChannels().get(1).isOpen());
    }

    @Test
    public void heartRateSensorKeepsThePairedBeltAndReportsItsLoss() throws Exception {
        Parameters parameters = new Parameters();
        // The stored belt address makes the channel open for device 4321 only.
        parameters.setBeltAddress("4321");
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(1, 0), parameters);
        HeartRateSensor sensor = new AntSensorFactory(user.getId(), app).createHeartRateSensor();
        Recorder recorder = new Recorder();
        sensor.setSensorListener(recorder);
        sensor.connect();
        settle();

        AntChannel channel = radio.getChannels().get(0);
        assertEquals(4321, channel.getChannelId().getDeviceNumber());
        // Belt 1111's page with 180 bpm reaches nothing: transmit returns 0 and the recorder later
        // reads 72 from the paired belt.
        assertEquals(0, radio.transmit(1111, AntUtil.Defines.HRM_DEVICE_TYPE, 1, page(4, 0, 0, 0, 0, 0, 0, 180)));
        radio.transmit(4321, AntUtil.Defines.HRM_DEVICE_TYPE, 1, page(4, 0, 0, 0, 0, 0, 0, 72));
        settle();
        assertEquals(72, recorder.heartRate);

        // The radio closing the channel on its own must make the sensor report its own loss
        // through onDisconnected.
        channel.closeFromRadio();
        settle();
        assertSame(sensor, recorder.disconnected);
    }

    @Test
    public void fitnessEquipmentDecodesPagesAndFollowsTargetPowerAndSlope() throws Exception {
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress("2200");
        // The stored trainer type is ANT_FE, so the cast shows the factory builds fitness
        // equipment from this call; the 70 kg weight belongs to the user configuration the app
        // sends.
        parameters.setTrainerSensorType(Constants.SensorType.ANT_FE);
        parameters.setWeight(70);
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(1, 0), parameters);
        FitnessEquipment trainer = (FitnessEquipment) new AntSensorFactory(user.getId(), app)
                .createSpeedAndCadenceSensor(2070);
        Recorder recorder = new Recorder();
        trainer.setSensorListener(recorder);
        trainer.connect();
        settle();
        AntChannel channel = radio.getChannels().get(0);

        // capabilities: basic resistance and target power; the app answers with its user configuration
        radio.transmit(2200, 17, 5, page(54, 0xFF, 0xFF, 0xFF, 0xFF, 0xE8, 0x03, 0x03));
        settle();
        assertTrue(trainer.supportsPowerMode());
        // Byte 6 of the first 0x4F message is 54, the page number of the capabilities the app
        // asked for; the first 0x4E message is page 55, the user configuration.
        assertEquals(54, channel.getSentData(0x4F).get(0)[6]); // capabilities requested
        assertEquals(55, channel.getSentData(0x4E).get(0)[0]);

        // general data: 5556 mm/s = 20.0 km/h; trainer data: cadence 90, 300 W
        radio.transmit(2200, 17, 5, page(16, 25, 0, 0, 0xB4, 0x15, 0xFF, 0x30));
        radio.transmit(2200, 17, 5, page(25, 0, 90, 0, 0, 0x2C, 0x01, 0));
        settle();
        assertEquals(20.0, recorder.speed, 0.01);
        assertEquals(90, recorder.cadence);
        assertEquals(300, recorder.power);
        // the trainer asks for the user configuration (status bit 2): the app sends it again
        radio.transmit(2200, 17, 5, page(25, 0, 90, 0, 0, 0x2C, 0x41, 0));
        settle();
        assertEquals(55, channel.getSentData(0x4E).get(1)[0]);

        // The last two 0x4F messages hold both commands in call order. Power 100 gives page 49
        // ending 0x90 0x01, that is 0x0190 = 400 = 100 × 4; slope 5.0 gives page 51 with bytes 5
        // and 6 as 0x5014 = 20500 = (5.0 + 200) × 100.
        trainer.sendPower(100);
        trainer.sendSlope(5.0);
        List<byte[]> sent = channel.getSentData(0x4F);
        assertArrayEquals(page(49, 0, 0, 0, 0, 0, 0x90, 0x01), sent.get(sent.size() - 2));
        assertArrayEquals(page(51, 0xFF, 0xFF, 0xFF, 0xFF, 0x14, 0x50, 0x50), sent.get(sent.size() - 1));

        // Disconnecting must close the trainer's channel.
        trainer.disconnect();
        settle();
        assertFalse(channel.isOpen());
    }

    @Test
    public void ctfPowerMeterAsksForAnOffsetUntilTheRiderGivesOne() throws Exception {
        Parameters parameters = new Parameters();
        parameters.setPowerAddress("3300");
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(1, 0), parameters);
        PowerSensor sensor = new AntSensorFactory(user.getId(), app).createPowerSensor();
        sensor.connect();
        settle();
        // After a first 0x20 page from meter 3300 no offset is known, so the sensor asks for one.
        radio.transmit(3300, AntUtil.Defines.PWR_DEVICE_TYPE, 5, page(0x20, 1, 0x01, 0xF4, 0, 100, 0, 0));
        settle();
        assertTrue(sensor.requestOffset());
        // Once the rider gives 500, the next page (second byte 2 instead of 1) must clear the
        // request.
        sensor.setOffset(500);
        radio.transmit(3300, AntUtil.Defines.PWR_DEVICE_TYPE, 5, page(0x20, 2, 0x01, 0xF4, 0x07, 0xD0, 0x03, 0xE8));
        settle();
        assertFalse(sensor.requestOffset());
    }

    @Test
    public void powerSensorInPedalingModeAssemblesAPedalStrokeFromTheAnalysisChannel() throws Exception {
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress("3100");
        Trainer trainer = SensorsTestRider.trainer(1, 0);
        // The sensor is switched to pedaling analysis before connect, and the recorder subclass
        // collects each assembled stroke instead of ignoring it.
        trainer.setCode(72);
        User user = SensorsTestRider.create(app, trainer, parameters);
        PedalingAnalyzableSensor sensor = new AntSensorFactory(user.getId(), app).createPedalingAnalyzableSensor();
        final List<Bundle> strokes = new ArrayList<>();
        Recorder recorder = new Recorder() {
            @Override public void onPedalingAnalyisPageReceived(Bundle page) { strokes.add(page); }
        };
        sensor.setSensorListener(recorder);
        sensor.setPedalingAnalysisMode(true);
        sensor.connect();
        settle();
        AntChannel main = radio.getChannels().get(0);

        // the first power page makes the app ask the meter for its pedaling channel and open it
        radio.transmit(3100, AntUtil.Defines.PWR_DEVICE_TYPE, 5, page(0x10, 1, 0xFF, 80, 0, 0, 200, 0));
        settle();
        assertArrayEquals(page(0xF0, 0, 0, 0, 1, 0xFF, 0xFF, 0xFF), main.getSentData(0x4E).get(0));
        AntChannel pedaling = radio.getChannels().get(1);
        assertEquals(0x2C, pedaling.getChannelId().getDeviceType());

        // pages 1-8: cadence 85, speed 0x3E8 / 100 m/s, three 12-bit power samples each
        radio.transmit(3100, 0x2C, 0, page(1, 85, 0x2C, 0x01, 0x2D, 0x01, 0xFF, 0x0F));
        radio.transmit(3100, 0x2C, 0, page(2, 0xE8, 0x10, 0x30, 0x11, 0x00, 0x12, 0x00));
        for (int p = 3; p <= 8; p++)
            radio.transmit(3100, 0x2C, 0, page(p, 0, 100 + p, 0, 0, 0, 0, 0));
        settle();

        // The eight pages add up to exactly one stroke, delivered once.
        assertEquals(1, strokes.size());
        assertEquals(85, strokes.get(0).getInt(PedalingAnalyzable.Keys.CADENCE));
        // Speed 0x3E8 / 100 = 10 m/s, and 10 × 3.6 = 36.0.
        assertEquals(36.0, strokes.get(0).getDouble(PedalingAnalyzable.Keys.SPEED), 0.001);
        int[] powers = strokes.get(0).getIntArray(PedalingAnalyzable.Keys.POWERS);
        // Page 1 gives 0x012C = 300 and 0x012D = 301, then 0x0FFF; page 2's first pair 0x3010
        // keeps its low 12 bits, 0x010 = 16; index 21 is page 8's first sample, byte 2 = 100 + 8 =
        // 108.
        assertEquals(300, powers[0]);
        assertEquals(301, powers[1]);
        assertEquals(-1, powers[2]);           // 0xFFF: no value
        assertEquals(16, powers[3]);
        assertEquals(108, powers[21]);
    }

    @Test
    public void scanReportsNoFreeChannelOnlyWithoutAntFeatureAndAnUnreachableService() throws Exception {
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(1, 0), new Parameters());
        final List<Intent> notAvailable = new ArrayList<>();
        // Collects every CHANNEL_NOT_AVAILABLE broadcast sent through the app's local broadcast
        // manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notAvailable.add(intent);
            }
        }, new IntentFilter(Constants.Actions.CHANNEL_NOT_AVAILABLE));

        // a radio without free channels: ten retries, then the broadcast (no ANT feature here)
        shadowOf(app).setComponentNameAndServiceForBindService(AntRadio.SERVICE_COMPONENT, new AntRadio(0));
        SensorScanner scanner = new AntSensorFactory(user.getId(), app).createSensorScanner();
        scanner.scanForHeartRate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(notAvailable.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, notAvailable.size());
        scanner.stopScan();
        settle();

        // the ANT Radio Service does not answer with a radio: after 15 s the user is told to check it
        shadowOf(app).setComponentNameAndServiceForBindService(AntRadio.SERVICE_COMPONENT, null);
        scanner = new AntSensorFactory(user.getId(), app).createSensorScanner();
        scanner.scanForPower();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(app.getString(R.string.message_check_ant_radio_service_enabled), ShadowToast.getTextOfLatestToast());
        scanner.stopScan();
        settle();
    }

    /**
     * Keeps the last value from each sensor callback for the asserts; disconnected holds the
     * sensor passed to onDisconnected and stays null until then. The other callbacks do nothing
     * unless a test overrides them, as the pedaling test does.
     */
    static class Recorder implements PedalingAnalyzable.PedalingAnalysisListener {
        double speed;
        int cadence;
        int power;
        int heartRate;
        Sensor disconnected;

        @Override public void onSpeedChanged(double speed, Sensor source) { this.speed = speed; }
        @Override public void onCadenceChanged(int cadence, Sensor source) { this.cadence = cadence; }
        @Override public void onPowerChanged(int power, Sensor source) { this.power = power; }
        @Override public void onHeartRateChanged(int heartBeat, Sensor source) { heartRate = heartBeat; }
        @Override public void onDistanceChanged(double distance, Sensor source) { }
        @Override public void onDisconnected(Sensor source) { disconnected = source; }
        @Override public void onPowerSentChanged(byte[] data) { }
        @Override public void onPedalingAnalyisPageReceived(Bundle page) { }
        @Override public void onPedalingIncomingData() { }
        @Override public void onPedalingAnalysisNullReceived() { }
    }
}

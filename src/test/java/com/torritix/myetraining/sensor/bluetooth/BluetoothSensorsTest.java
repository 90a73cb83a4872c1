/*
 * Drives Bluetooth LE sensors built by BluetoothSensorFactory end to end against Robolectric
 * shadows of the adapter, LE scanner and GATT connection. Each test creates a rider with
 * SensorsTestRider and builds a sensor or scanner from it. The test then plays the remote device
 * by calling the scan or GATT callbacks the app registered, and calls settle after each step so
 * the main looper runs the work that step posted. setUp enables LE and the adapter and routes
 * binds of BluetoothLeService to a real instance, so the sensors' traffic passes through that
 * service. Assertions read what reached a SensorListener, the bytes last written to the GATT, or a
 * calibration status.
 */
package com.torritix.myetraining.sensor.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.FitnessEquipment;
import com.torritix.myetraining.sensor.HeartRateSensor;
import com.torritix.myetraining.sensor.PowerSensor;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.SensorScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth LE sensors through the app's factory, scanner and BluetoothLeService, on Robolectric's
 * adapter, LE scanner and GATT: devices advertise services and notify characteristics.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSensorsTest {

    /**
     * Two fixed device addresses: BELT is the heart rate belt, and in the calibration test it is
     * also the power meter's address, while TRAINER is the trainer.
     */
    private static final String BELT = "00:11:22:33:44:55";
    private static final String TRAINER = "00:11:22:33:44:66";

    private Application app;
    /**
     * Shadowed adapter; tests use it to reach the LE scanner, the remote devices and the scan
     * callbacks the app registered.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Declares LE support on the shadow package manager before any sensor is built, so code
        // that checks for the feature finds it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Marks the adapter enabled so that scans and connections can start.
        shadowOf(adapter).setEnabled(true);
        Intent intent = new Intent(app, BluetoothLeService.class);
        // setupService runs the service's create lifecycle; its binder is then returned to any
        // bindService call made with this intent, so the sensors reach this instance.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
    }

    @After
    public void tearDown() throws Exception {
        // Resets the database that SensorsTestRider filled, so riders from one test do not carry
        // into the next.
        TestDatabase.reset();
    }

    private static void settle() {
        // Runs the main looper one second ahead so posted and briefly delayed work, including
        // local broadcasts, runs before the next step or assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void scanListsAHeartRateBeltOnceByItsAdvertisedService() throws Exception {
        // Empty Parameters: no belt address is needed just to scan.
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(1, 0), new Parameters());
        SensorScanner scanner = new BluetoothSensorFactory(user.getId(), app).createSensorScanner();
        final List<SensorScanner.DeviceInfo> found = new ArrayList<>();
        // Each reported device is appended, so a repeated report would show up as an extra entry.
        scanner.setOnDeviceFoundListener(found::add);
        scanner.scanForHeartRate();

        // The first scan callback the scanner registered on the shadow LE scanner; results are fed
        // to it directly.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice belt = adapter.getRemoteDevice(BELT);
        shadowOf(belt).setName("Belt");
        // advertising data: complete list of 16-bit service UUIDs, heart rate 0x180D
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{3, 0x03, 0x0D, 0x18});
        // The same device is reported twice with different RSSI values, and the single entry
        // asserted below shows that repeats of one address are reported once.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(belt, record, -60, 0));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(belt, record, -58, 0));
        settle();
        // Stopped before the assertions so that no later report can change the list.
        scanner.stopScan();

        assertEquals(1, found.size());
        assertEquals("Belt", found.get(0).getName());
        assertEquals(BELT, found.get(0).getAddress());
        assertEquals(0, found.get(0).getType());
    }

    @Test
    public void heartRateBeltNotificationsBecomeHeartRateAndDisconnectionIsReported() throws Exception {
        Parameters parameters = new Parameters();
        // The rider's belt address is the device the heart rate sensor is expected to connect to.
        parameters.setBeltAddress(BELT);
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(1, 0), parameters);
        HeartRateSensor sensor = new BluetoothSensorFactory(user.getId(), app).createHeartRateSensor();
        // One-element arrays let the anonymous listener store values that the test reads
        // afterwards.
        final int[] heartRate = {0};
        final Sensor[] lost = {null};
        sensor.setSensorListener(new Sensor.SensorListener() {
            @Override public void onSpeedChanged(double speed, Sensor source) { }
            @Override public void onCadenceChanged(int cadence, Sensor source) { }
            @Override public void onPowerChanged(int power, Sensor source) { }
            @Override public void onHeartRateChanged(int heartBeat, Sensor source) { heartRate[0] = heartBeat; }
            @Override public void onDistanceChanged(double distance, Sensor source) { }
            @Override public void onDisconnected(Sensor source) { lost[0] = source; }
            @Override public void onPowerSentChanged(byte[] data) { }
        });
        sensor.connect();
        settle();

        // the belt advertises, the service connects to it and discovers its heart rate service
        BluetoothDevice belt = adapter.getRemoteDevice(BELT);
        // This path uses the adapter-level LeScanCallback, not the LE scanner used in the other
        // tests; the belt is reported with empty advertising data.
        shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(belt, -60, new byte[0]);
        settle();
        // The GATT connection that was opened once the belt was seen.
        BluetoothGatt gatt = shadowOf(belt).getBluetoothGatts().get(0);
        BluetoothGattService hrService = new BluetoothGattService(BluetoothUtil.Defines.SERVICE_HEART_RATE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
                BluetoothUtil.Defines.CHARACTERISTIC_HEART_RATE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The client characteristic configuration descriptor gives the app a descriptor to write
        // when it enables notifications.
        measurement.addDescriptor(new BluetoothGattDescriptor(
                BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        hrService.addCharacteristic(measurement);
        // Service discovery on this GATT will report the heart rate service.
        shadowOf(gatt).addDiscoverableService(hrService);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // Reporting STATE_CONNECTED moves the app on to service discovery; unlike the trainer
        // test, this test sends no onServicesDiscovered of its own.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        settle();

        // Heart rate measurement: under the Bluetooth heart rate profile, a flags byte of 0x00
        // means an 8-bit value follows, so the second byte, 72, is the rate in bpm.
        measurement.setValue(new byte[]{0x00, 72});
        callback.onCharacteristicChanged(gatt, measurement);
        settle();
        assertEquals(72, heartRate[0]);

        // A disconnect from the stack must reach onDisconnected with the sensor object itself as
        // the source.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        settle();
        assertSame(sensor, lost[0]);
    }
    @Test
    public void ftmsTrainerTakesTargetPowerAtTheControlPointAndReportsIndoorBikeData() throws Exception {
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress(TRAINER);
        // A trainer address and BTLE_TRAINER together lead createSpeedAndCadenceSensor to return
        // the FitnessEquipment that the cast below expects.
        parameters.setTrainerSensorType(Constants.SensorType.BTLE_TRAINER);
        Trainer trainer = SensorsTestRider.trainer(1, 0);
        // The trainer model is marked as FTMS with a writable control point, and the test then
        // expects control point writes.
        trainer.setFtms(true);
        trainer.setFtmsRw(true);
        User user = SensorsTestRider.create(app, trainer, parameters);
        FitnessEquipment sensor = (FitnessEquipment) new BluetoothSensorFactory(user.getId(), app)
                .createSpeedAndCadenceSensor(0);
        Recorder recorder = new Recorder();
        sensor.setSensorListener(recorder);
        sensor.connect();
        settle();

        // the trainer advertises; the service connects and finds the fitness machine service
        BluetoothDevice device = adapter.getRemoteDevice(TRAINER);
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The trainer is found through the LE scanner callback with a null scan record.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        settle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService ftms = new BluetoothGattService(BluetoothUtil.Defines.SERVICE_FITNESS_MACHINE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic bikeData = characteristic(BluetoothUtil.Defines.CHARACTERISTIC_INDOOR_BIKE_DATA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic controlPoint = characteristic(BluetoothUtil.Defines.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        ftms.addCharacteristic(bikeData);
        ftms.addCharacteristic(controlPoint);
        shadowOf(gatt).addDiscoverableService(ftms);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Unlike the belt test, the test delivers discovery completion itself, followed by the two
        // descriptor write completions.
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        // the stack completes the two descriptor writes that enable notifications and indications
        callback.onDescriptorWrite(gatt, cccd(bikeData), BluetoothGatt.GATT_SUCCESS);
        callback.onDescriptorWrite(gatt, cccd(controlPoint), BluetoothGatt.GATT_SUCCESS);
        settle();
        // Once both enables complete, the last write is the FTMS Request Control opcode 0x00 with
        // no parameters.
        assertArrayEquals(new byte[]{0x00}, shadowOf(gatt).getLatestWrittenBytes()); // request control

        // FTMS control point indication: 0x80 is the response code, 0x00 is the request it answers
        // (Request Control) and 0x01 means success.
        controlPoint.setValue(new byte[]{(byte) 0x80, 0x00, 0x01});
        callback.onCharacteristicChanged(gatt, controlPoint);
        settle();
        controlPoint.setValue(new byte[]{(byte) 0x80, 0x07, 0x01}); // session started
        callback.onCharacteristicChanged(gatt, controlPoint);
        settle();

        // 300 W is 0x012C, so the written command is Set Target Power opcode 5 followed by that
        // value little-endian, 0x2C then 0x01.
        sensor.sendPower(300);
        settle();
        assertArrayEquals(new byte[]{5, 0x2C, 0x01}, shadowOf(gatt).getLatestWrittenBytes());
        // The same bytes reach onPowerSentChanged, so the listener sees exactly what was written.
        assertArrayEquals(new byte[]{5, 0x2C, 0x01}, recorder.powerSent);
        sensor.sendSlope(-1.5); // a descent: -150 hundredths, little-endian 0xFF6A
        settle();
        // Opcode 0x11 sets indoor bike simulation: wind speed 0 in two bytes, the grade -150 as
        // 0x6A, 0xFF, then two more parameter bytes.
        assertArrayEquals(new byte[]{0x11, 0, 0, 0x6A, (byte) 0xFF, 40, 51}, shadowOf(gatt).getLatestWrittenBytes());

        // indoor bike data: speed 25.50 km/h, cadence 90 rpm (181 half rpm), power 250 W
        bikeData.setValue(new byte[]{0x44, 0x00, (byte) 0xF6, 0x09, (byte) 0xB5, 0x00, (byte) 0xFA, 0x00});
        // Flags 0x0044 set the cadence and power bits. Speed 0x09F6 = 2550 hundredths gives 25.50
        // km/h, cadence 0x00B5 = 181 half rpm gives 90.5, reported as 90, and power 0x00FA gives
        // 250 W.
        callback.onCharacteristicChanged(gatt, bikeData);
        settle();
        assertEquals(25.5, recorder.speed, 0.001);
        assertEquals(90, recorder.cadence);
        assertEquals(250, recorder.power);
    }

    @Test
    public void calibrationOutcomesReportedByTheServiceReachTrainerAndPowerMeter() throws Exception {
        Parameters parameters = new Parameters();
        parameters.setTrainerAddress(TRAINER);
        parameters.setTrainerSensorType(Constants.SensorType.BTLE_TRAINER);
        parameters.setPowerAddress(BELT);
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(1, 0), parameters);
        // One factory builds both sensors for the same rider: the trainer at TRAINER and the power
        // meter at BELT.
        BluetoothSensorFactory factory = new BluetoothSensorFactory(user.getId(), app);
        FitnessEquipment trainer = (FitnessEquipment) factory.createSpeedAndCadenceSensor(0);
        PowerSensor power = factory.createPowerSensor();
        // Both sensors are in calibration mode before the outcome broadcasts are sent.
        trainer.setCalibrationMode(true);
        power.setCalibrationMode(true);
        trainer.connect();
        power.connect();
        settle();

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // Outcomes arrive as local broadcasts keyed by GATT address, so each sensor must act only
        // on the one for its own address.
        broadcasts.sendBroadcast(new Intent(Constants.Actions.GATT_CALIBRATION_UNAVAILABLE)
                .putExtra(Constants.Extras.GATT_ADDRESS, TRAINER));
        // A failure carries a data value, 0x21 here, alongside the address.
        broadcasts.sendBroadcast(new Intent(Constants.Actions.GATT_CALIBRATION_FAILURE)
                .putExtra(Constants.Extras.GATT_ADDRESS, BELT).putExtra(Constants.Extras.GATT_DATA, 0x21));
        settle();
        // The trainer ends at status -2 after the unavailable outcome, and the power meter at 1
        // after the failure outcome.
        assertEquals(-2, trainer.getCalibrationStatus());
        assertEquals(1, power.getCalibrationStatus());
    }

    /**
     * Builds a readable and writable characteristic with its client configuration descriptor, so
     * the app can enable notifications or indications on it and cccd can find that descriptor.
     */
    private static BluetoothGattCharacteristic characteristic(java.util.UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private static BluetoothGattDescriptor cccd(BluetoothGattCharacteristic characteristic) {
        // Looks up the descriptor that characteristic() attached, so the test can complete the
        // app's enabling write through onDescriptorWrite.
        return characteristic.getDescriptor(BluetoothUtil.Defines.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
    }

    /**
     * Keeps the last value from each callback the trainer test checks and ignores the others;
     * fields stay 0 or null until a callback arrives.
     */
    static class Recorder implements Sensor.SensorListener {
        double speed;
        int cadence;
        int power;
        byte[] powerSent;

        @Override public void onSpeedChanged(double speed, Sensor source) { this.speed = speed; }
        @Override public void onCadenceChanged(int cadence, Sensor source) { this.cadence = cadence; }
        @Override public void onPowerChanged(int power, Sensor source) { this.power = power; }
        @Override public void onHeartRateChanged(int heartBeat, Sensor source) { }
        @Override public void onDistanceChanged(double distance, Sensor source) { }
        @Override public void onDisconnected(Sensor source) { }
        @Override public void onPowerSentChanged(byte[] data) { powerSent = data; }
    }
}

/*
 * Runs Bluetooth or ANT discovery scans for four kinds of sensor (heart rate, speed and cadence,
 * power, cadence), each with its own SensorScanner field. execute reads an action code, a user id,
 * Parameters and an optional exclusion list from a Bundle. For a start action it picks an ANT or
 * Bluetooth factory from the matching sensor-type setting and restarts that scanner, with this
 * fragment as device and log listener. Found devices reach onDeviceFound, which drops excluded
 * addresses and forwards the rest to the attached host. onDestroy stops all four scanners.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.SensorFactory;
import com.torritix.myetraining.sensor.SensorScanner;
import com.torritix.myetraining.sensor.ant.AntSensorFactory;
import com.torritix.myetraining.sensor.bluetooth.BluetoothSensorFactory;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;

import java.util.ArrayList;

public class SensorScanTaskFragment extends Fragment implements Task, SensorScanner.OnDeviceFoundListener, Sensor.LogListener {

    /**
     * Builds Bundle keys namespaced by this class.
     */
    private final static KeyCreator creator = KeyCreator.forClass(SensorScanTaskFragment.class);
    /**
     * Set by each start and cleared by each stop, so isPending reflects the latest start or stop
     * call across all four scanners, not each scanner on its own.
     */
    private boolean isRunning;

    /**
     * Codes for Keys.ACTION: even values start a scan and odd values stop one; a code outside 0 to
     * 7 matches no case and does nothing.
     */
    public static class Actions {
        public static final int START_SCAN_HR = 0;
        public static final int STOP_SCAN_HR = 1;
        public static final int START_SCAN_CSC = 2;
        public static final int STOP_SCAN_CSC = 3;
        public static final int START_SCAN_POWER = 4;
        public static final int STOP_SCAN_POWER = 5;
        public static final int START_SCAN_CADENCE = 6;
        public static final int STOP_SCAN_CADENCE = 7;

        private Actions() {}
    }

    public static class Keys {
        public final static String ACTION = creator.key("ACTION");
        public final static String USER_ID = creator.key("USER_ID");
        public final static String PARAMETERS = creator.key("PARAMETERS");
        public final static String EXCLUDE_ADDRESSES = creator.key("EXCLUDE_ADDRESSES");

        private Keys(){}
    }

    public interface Callbacks {
        void onDeviceFound(SensorScanner.DeviceInfo deviceInfo);
    }

    private Callbacks callbacks;

    private SensorScanner speedAndCadenceScanner;
    private SensorScanner heartRateScanner;
    private SensorScanner cadenceScanner;
    private SensorScanner powerScanner;
    /**
     * Starts empty; an execute call that supplies a list replaces it, and one that does not keeps
     * the previous list.
     */
    private ArrayList<String> excludeAddresses;

    public SensorScanTaskFragment() {
        this.excludeAddresses = new ArrayList<>();
    }

    @Override
    public void execute(Bundle params) {
        // Bundle.getInt returns 0 when the key is absent, so a Bundle without ACTION acts as
        // START_SCAN_HR.
        int action = params.getInt(Keys.ACTION);
        long userId = params.getLong(Keys.USER_ID);
        Parameters parameters = params.getParcelable(Keys.PARAMETERS);

        // Without Parameters every action is ignored, stop actions included.
        if(parameters == null) {
            return;
        }

        // The exclusion list is updated before the switch, so it already filters devices found by
        // the scanner started below.
        ArrayList<String> addresses = params.getStringArrayList(Keys.EXCLUDE_ADDRESSES);
        if(addresses != null) {
            this.excludeAddresses = addresses;
        }

        switch(action) {
            case Actions.START_SCAN_HR:
                // Only SensorType.ANT selects the ANT factory; any other belt type falls back to
                // Bluetooth.
                this.startScanHeartRate(parameters.getBeltSensorType() == Constants.SensorType.ANT ?
                        new AntSensorFactory(userId, this.getActivity()) :
                        new BluetoothSensorFactory(userId, this.getActivity()));
                break;
            case Actions.STOP_SCAN_HR:
                this.stopScanHeartRate();
                break;
            case Actions.START_SCAN_CSC:
                // For the trainer, both ANT and ANT_FE select the ANT factory.
                this.startScanSpeedAndCadence(parameters.getTrainerSensorType() == Constants.SensorType.ANT || parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE ?
                        new AntSensorFactory(userId, this.getActivity()) :
                        new BluetoothSensorFactory(userId, this.getActivity()));
                break;
            case Actions.STOP_SCAN_CSC:
                this.stopScanSpeedAndCadence();
                break;
            case Actions.START_SCAN_POWER:
                this.startScanPower(parameters.getPowerSensorType() == Constants.SensorType.ANT ?
                        new AntSensorFactory(userId, this.getActivity()) :
                        new BluetoothSensorFactory(userId, this.getActivity()));
                break;
            case Actions.STOP_SCAN_POWER:
                this.stopScanPower();
                break;
            case Actions.START_SCAN_CADENCE:
                this.startScanCadence(parameters.getCadenceSensorType() == Constants.SensorType.ANT ?
                    new AntSensorFactory(userId, this.getActivity()) :
                    new BluetoothSensorFactory(userId, this.getActivity()));
                break;
            case Actions.STOP_SCAN_CADENCE:
                this.stopScanCadence();
                break;
        }
    }

    @Override
    public boolean isPending() {
        return this.isRunning;
    }

    @Override
    public void cancel() {
    }

    private void startScanSpeedAndCadence(SensorFactory factory) {
        Logging.verbose("SensorScanTaskFragment#startScanSpeedAndCadence");

        // Stopping first releases any earlier speed and cadence scanner before a new one replaces
        // it; that stop clears isRunning, which is then set again.
        this.stopScanSpeedAndCadence();
        this.isRunning = true;
        this.speedAndCadenceScanner = factory.createSensorScanner();

        // The factory may return null, in which case no scan starts although isRunning stays true.
        if (this.speedAndCadenceScanner != null) {
            this.speedAndCadenceScanner.setOnDeviceFoundListener(this);
            this.speedAndCadenceScanner.setLogListener(this);
            this.speedAndCadenceScanner.scanForSpeedAndCadence();
        }
    }

    private void startScanHeartRate(SensorFactory factory) {
        this.stopScanHeartRate();
        this.isRunning = true;
        this.heartRateScanner = factory.createSensorScanner();

        if (this.heartRateScanner != null) {
            this.heartRateScanner.setOnDeviceFoundListener(this);
            this.heartRateScanner.setLogListener(this);
            this.heartRateScanner.scanForHeartRate();
        }
    }

    private void startScanCadence(SensorFactory factory) {
        this.stopScanCadence();
        this.isRunning = true;
        this.cadenceScanner = factory.createSensorScanner();

        if (this.cadenceScanner != null) {
            this.cadenceScanner.setOnDeviceFoundListener(this);
            this.cadenceScanner.setLogListener(this);
            this.cadenceScanner.scanForCadence();
        }
    }

    private void startScanPower(SensorFactory factory) {
        this.stopScanPower();
        this.isRunning = true;
        this.powerScanner = factory.createSensorScanner();

        if (this.powerScanner != null) {
            this.powerScanner.setOnDeviceFoundListener(this);
            this.powerScanner.setLogListener(this);
            this.powerScanner.scanForPower();
        }
    }

    private void stopScanSpeedAndCadence() {
        if (this.speedAndCadenceScanner != null) {
            // Listeners are detached before stopScan so that no device or log events reach this
            // fragment from a scanner being released.
            this.speedAndCadenceScanner.setOnDeviceFoundListener(null);
            this.speedAndCadenceScanner.setLogListener(null);
            this.speedAndCadenceScanner.stopScan();

            this.speedAndCadenceScanner = null;
        }

        this.isRunning = false;
    }

    private void stopScanHeartRate() {
        if (this.heartRateScanner != null) {
            this.heartRateScanner.setOnDeviceFoundListener(null);
            this.heartRateScanner.setLogListener(null);
            this.heartRateScanner.stopScan();

            this.heartRateScanner = null;
        }

        this.isRunning = false;
    }

    private void stopScanCadence() {
        if(this.cadenceScanner != null) {
            this.cadenceScanner.setOnDeviceFoundListener(null);
            this.cadenceScanner.setLogListener(null);
            this.cadenceScanner.stopScan();

            this.cadenceScanner = null;
        }

        this.isRunning = false;
    }

    private void stopScanPower() {
        if(this.powerScanner != null) {
            this.powerScanner.setOnDeviceFoundListener(null);
            this.powerScanner.setLogListener(null);
            this.powerScanner.stopScan();

            this.powerScanner = null;
        }

        this.isRunning = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Callbacks)
            this.callbacks = (Callbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // Stopping all four releases every scanner and leaves isRunning false.
        this.stopScanHeartRate();
        this.stopScanSpeedAndCadence();
        this.stopScanCadence();
        this.stopScanPower();

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }

    @Override
    public void onDeviceFound(SensorScanner.DeviceInfo deviceInfo) {
        String deviceAddress = deviceInfo.getAddress();

        // Matching is by exact address string, through List.contains.
        if(this.excludeAddresses.contains(deviceAddress)) {
            return;
        }

        // With no host attached, found devices are dropped and not queued.
        if (this.callbacks != null) {
            this.callbacks.onDeviceFound(deviceInfo);
        }
    }

    @Override
    public void onLog(String tag, String message) {
        Logging.debug(tag);
    }
}

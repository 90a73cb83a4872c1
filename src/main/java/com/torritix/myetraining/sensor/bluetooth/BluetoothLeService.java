/*
 * A bound Android service that owns one connection manager per kind of Bluetooth LE device: speed
 * and cadence, heart rate, trainer, power, and a second CscManager for cadence alone. The managers
 * exist only if onCreate finds Bluetooth LE available, so every public method checks its manager
 * for null first. When the manager is missing, connect methods report true, boolean queries report
 * false, and other calls do nothing. Clients bind, obtain the instance through Binder.getService,
 * call initialize, then pair connect and disconnect calls, and onUnbind closes every manager.
 * Trainer commands that drive the brake, and the trainer disconnect, are skipped while a brake
 * reset is in progress. Actions and Keys hold the names used for broadcast actions and data bundle
 * keys.
 */
package com.torritix.myetraining.sensor.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;

import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

public class BluetoothLeService extends Service {

    /**
     * Built from this class and used to produce every name in Actions and Keys.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(BluetoothLeService.class);
    /**
     * The same binder instance is returned to every client that binds.
     */
    private final IBinder localBinder = new LocalBinder();
    private CscManager cscManager;
    private HrManager hrManager;
    private TrainerManager trainerManager;
    private PowerManager powerManager;
    /**
     * A separate CscManager instance from cscManager, so a standalone cadence sensor keeps its own
     * connection and setCscWithPower does not reach it.
     */
    private CscManager cadenceManager;

    public boolean connectHeartRate(String address) {
        // The short-circuit returns true without connecting when hrManager is null. A caller
        // therefore cannot tell missing Bluetooth LE support apart from a request that
        // hrManager.connect accepted.
        return hrManager == null || hrManager.connect(address);
    }

    public boolean connectSpeedAndCadence(String address) {
        return cscManager == null || cscManager.connect(address);
    }

    /**
     * Applies only to cscManager, not to cadenceManager.
     */
    public void setCscWithPower(boolean cscWithPower) {
        if (cscManager != null) {
            cscManager.setWithPower(cscWithPower);
        }
    }

    public boolean connectCadence(String address) {
        return cadenceManager == null || cadenceManager.connect(address);
    }

    public boolean connectTrainer(String address) {
        return trainerManager == null || trainerManager.connect(address);
    }

    public boolean connectPower(String address) {
        return powerManager == null || powerManager.connect(address);
    }

    /**
     * disconnect is called before close on the same manager. The same pairing is used by the other
     * disconnect methods below.
     */
    public void disconnectHeartRate() {
        if (hrManager != null) {
            hrManager.disconnect();
            hrManager.close();
        }
    }

    public void disconnectSpeedAndCadence() {
        if (cscManager != null) {
            cscManager.disconnect();
            cscManager.close();
        }
    }

    public void disconnectCadence() {
        if (cadenceManager != null) {
            cadenceManager.disconnect();
            cadenceManager.close();
        }
    }

    public void disconnectTrainer() {
        // While a brake reset is running, the trainer is neither disconnected nor closed, and the
        // call is simply dropped. A later call, after the reset flag is cleared, is needed to
        // disconnect.
        if (trainerManager != null && !trainerManager.isResettingBrake()) {
            trainerManager.disconnect();
            trainerManager.close();
        }
    }

    public void disconnectPower() {
        if (powerManager != null) {
            powerManager.disconnect();
            powerManager.close();
        }
    }

    public void resetTrainerBrake() {
        // The isResettingBrake check stops a second reset from starting while one is already in
        // progress.
        if (trainerManager != null && !trainerManager.isResettingBrake()) {
            trainerManager.resetBrake();
        }
    }

    /**
     * Clears the reset flag without checking it. Afterwards, the guarded trainer writes and
     * disconnectTrainer are accepted again.
     */
    public void clearResettingTrainerBrake() {
        if (trainerManager != null) {
            trainerManager.clearResettingBrake();
        }
    }

    public boolean isResettingTrainerBrake() {
        return trainerManager != null && trainerManager.isResettingBrake();
    }

    /**
     * Only checks for a default adapter and creates nothing. The managers come from a separate
     * availability check in onCreate, so they may be null even after this returns true.
     */
    public boolean initialize() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean trainerHasSystemWeightCharacteristic() {
        return trainerManager != null && trainerManager.hasSystemWeightCharacteristic();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logging.info("BluetoothLeService created");
        // When this check fails, all five manager fields stay null and every public method falls
        // back to its null behaviour.
        if (Utils.getInstance(this).isBluetoothLeAvailable()) {
            cscManager = new CscManager(this);
            hrManager = new HrManager(this);
            trainerManager = new TrainerManager(this);
            powerManager = new PowerManager(this);
            cadenceManager = new CscManager(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Works only for clients in the same process, since the binder hands back this object
        // directly.
        return localBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logging.verbose("Unbinding from BluetoothLeService");
        // All five managers are closed, whichever client is unbinding. close is called without
        // disconnect, unlike the disconnect methods.
        if (cscManager != null) {
            cscManager.close();
        }
        if (cadenceManager != null) {
            cadenceManager.close();
        }
        if (hrManager != null) {
            hrManager.close();
        }
        if (trainerManager != null) {
            trainerManager.close();
        }
        if (powerManager != null) {
            powerManager.close();
        }

        // The default Service.onUnbind returns false, so onRebind is not requested for later
        // bindings.
        return super.onUnbind(intent);
    }

    public void writeTrainerPower(int powerTarget) {
        // Power, level and slope targets sent during a brake reset are discarded, not queued.
        if (trainerManager != null && !trainerManager.isResettingBrake()) {
            trainerManager.writePower(powerTarget);
        }
    }

    public void writeTrainerLevel(int levelTarget) {
        if (trainerManager != null && !trainerManager.isResettingBrake()) {
            trainerManager.writeLevel(levelTarget);
        }
    }

    public void writeTrainerSlope(double slopeTarget) {
        if (trainerManager != null && !trainerManager.isResettingBrake()) {
            trainerManager.writeSlope(slopeTarget);
        }
    }

    public void setPowerCalibrationMode(boolean mode) {
        if (powerManager != null) {
            powerManager.setCalibrationMode(mode);
        }
    }

    public void setTrainerCalibrationMode(boolean mode) {
        if (trainerManager != null) {
            trainerManager.setCalibrationMode(mode);
        }
    }

    public void setTrainerCalibraytionType(int type) {
        if (trainerManager != null) {
            trainerManager.setCalibrationType(type);
        }
    }

    public void setTrainerPedalingAnalysisMode(boolean mode) {
        if (trainerManager != null) {
            trainerManager.setPedalingAnalysisMode(mode);
        }
    }

    public void setCscPedalingAnalysisMode(boolean mode) {
        if (cscManager != null) {
            cscManager.setPedalingAnalysisMode(mode);
        }
    }

    public void setTrainerEepromProgrammingMode(boolean mode) {
        if (trainerManager != null) {
            trainerManager.setEepromProgrammingMode(mode);
        }
    }

    public void setTrainerFtms(boolean mode) {
        if (trainerManager != null) {
            trainerManager.setFtms(mode);
        }
    }

    public void setTrainerFtmsRw(boolean mode) {
        if (trainerManager != null) {
            trainerManager.setFtmsRw(mode);
        }
    }

    public void setCircumferenceShown(boolean shown) {
        if (trainerManager != null) {
            trainerManager.setCircumferenceShown(shown);
        }
    }

    /**
     * Reports false when there is no trainer manager.
     */
    public boolean isCircumferenceShown() {
        if (trainerManager == null) {
            return false;
        }
        return trainerManager.isCircumferenceShown();
    }

    public void setRollDiameter(int diameter) {
        if (trainerManager != null) {
            trainerManager.setRollDiameter(diameter);
        }
    }

    /**
     * The buffer, address and data are forwarded unchanged. Like the other trainer calls from here
     * on, it runs even during a brake reset, because only the null check guards it.
     */
    public void writeEepromData(byte buffer, int address, byte[] data) {
        if (trainerManager != null) {
            trainerManager.writeEepromData(buffer, address, data);
        }
    }

    public void requestReadEepromData(byte buffer, int address, short size) {
        if (trainerManager != null) {
            trainerManager.requestReadEepromData(buffer, address, size);
        }
    }

    public void readEepromData() {
        if (trainerManager != null) {
            trainerManager.readEepromData();
        }
    }

    public void writeWeight(int weight) {
        if (trainerManager != null) {
            trainerManager.writeWeight(weight);
        }
    }

    public void readCapabilities() {
        if (trainerManager != null) {
            trainerManager.readCapabilities();
        }
    }

    public void writeCircumference(int circumference) {
        if (trainerManager != null) {
            trainerManager.writeCircumference(circumference);
        }
    }

    public void requireControlPermission() {
        if (trainerManager != null) {
            trainerManager.requireControlPermission();
        }
    }

    /**
     * Lets clients cast the IBinder from onServiceConnected and call getService without seeing the
     * private LocalBinder class.
     */
    public interface Binder {

        BluetoothLeService getService();
    }

    /**
     * Extends the platform Binder class, named in full because the nested Binder interface shadows
     * the short name.
     */
    private class LocalBinder extends android.os.Binder implements Binder {

        @Override
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Holds broadcast action names built by KEY_CREATOR; the private constructor prevents
     * instances.
     */
    public static class Actions {

        public static final String BRAKE_RESET = KEY_CREATOR.action("BRAKE_RESET");

        private Actions() {
        }
    }

    /**
     * Holds the keys for values in the data bundles, such as HEART_RATE, which
     * BluetoothHeartRateSensor reads from the GATT_DATA extra.
     */
    public static class Keys {

        public static final String CRANK_REVOLUTIONS = KEY_CREATOR.key("CRANK_REVOLUTIONS");
        public static final String HEART_RATE = KEY_CREATOR.key("HEART_RATE");
        public static final String LAST_CRANK_EVENT_TIME = KEY_CREATOR.key("LAST_CRANK_EVENT_TIME");
        public static final String LAST_WHEEL_EVENT_TIME = KEY_CREATOR.key("LAST_WHEEL_EVENT_TIME");
        public static final String WHEEL_REVOLUTIONS = KEY_CREATOR.key("WHEEL_REVOLUTIONS");
        public static final String RAW_DATA = KEY_CREATOR.key("RAW_DATA");
        public static final String OUT_OF_RANGE = KEY_CREATOR.key("OUT_OF_RANGE");
        public static final String INSTANTANEOUS_POWER = KEY_CREATOR.key("INSTANTANEOUS_POWER");
        public static final String HAS_SPEED = KEY_CREATOR.key("HAS_SPEED");
        public static final String HAS_CADENCE = KEY_CREATOR.key("HAS_CADENCE");
        public static final String EEPROM_RESULT = KEY_CREATOR.key("EEPROM_RESULT");
        public static final String CALIBRATION_TARGET_SPEED_LOW = KEY_CREATOR.key("CALIBRATION_TARGET_SPEED_LOW");
        public static final String CALIBRATION_TARGET_SPEED_HIGH = KEY_CREATOR.key("CALIBRATION_TARGET_SPEED_HIGH");

        private Keys() {
        }
    }
}

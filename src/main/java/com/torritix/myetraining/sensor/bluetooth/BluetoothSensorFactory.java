/*
 * Builds Bluetooth LE sensor objects from the user's saved Parameters, choosing the stored device
 * address for each sensor role. It returns null when a role cannot be served. Each address-based
 * method checks BLE support and the address format, takes userId from getUser (0 when there is no
 * user) and passes the context on. The trainer address drives the speed/cadence and pedaling
 * sensors, which pick a trainer class or a generic speed and cadence sensor according to the
 * trainer sensor type.
 */
package com.torritix.myetraining.sensor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.CadenceSensor;
import com.torritix.myetraining.sensor.HeartRateSensor;
import com.torritix.myetraining.sensor.PedalingAnalyzableSensor;
import com.torritix.myetraining.sensor.PmlConfigurableSensor;
import com.torritix.myetraining.sensor.PowerSensor;
import com.torritix.myetraining.sensor.RealMapWritableSensor;
import com.torritix.myetraining.sensor.SensorScanner;
import com.torritix.myetraining.sensor.SpeedAndCadenceSensor;
import com.torritix.myetraining.sensor.shared.SensorFactoryImpl;
import com.torritix.myetraining.utils.Logging;

import java.util.regex.Pattern;

public class BluetoothSensorFactory extends SensorFactoryImpl {

    public BluetoothSensorFactory(long userId, Context context) {
        super(userId, context);
    }

    @Override
    public HeartRateSensor createHeartRateSensor() {
        Parameters parameters = getParameters();
        String macAddress = parameters.getBeltAddress();

        // The checks short-circuit: isValidMacAddress only runs on a non-empty address. Any failed
        // check returns null, so callers must handle a missing sensor.
        if (!isBluetoothLeAvailable() || TextUtils.isEmpty(macAddress) || !isValidMacAddress(macAddress)) {
            return null;
        }

        long userId;
        User user = getUser();
        if (user != null) {
            userId = user.getId();
        } else {
            userId = 0;
        }
        return new BluetoothHeartRateSensor(macAddress, userId, getContext());
    }

    @Override
    public SensorScanner createSensorScanner() {
        if (!isBluetoothLeAvailable()) {
            return null;
        }

        long userId;
        User user = getUser();
        if (user != null) {
            userId = user.getId();
        } else {
            userId = 0;
        }
        return new BluetoothSensorScanner(userId, getContext());
    }

    @Override
    public SpeedAndCadenceSensor createSpeedAndCadenceSensor(int inputSources) {
        Parameters parameters = getParameters();
        String macAddress = parameters.getTrainerAddress();

        if (!isBluetoothLeAvailable() || TextUtils.isEmpty(macAddress) || !isValidMacAddress(macAddress)) {
            return null;
        }

        long userId;
        User user = getUser();
        if (user != null) {
            userId = user.getId();
        } else {
            userId = 0;
        }

        // BTLE_TRAINER selects the trainer class; any other sensor type falls back to the generic
        // speed and cadence sensor.
        if (parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
            Logging.verbose("Creato BluetoothEliteTrainer");
            final BluetoothEliteTrainer bluetoothEliteTrainer = new BluetoothEliteTrainer(macAddress, inputSources, userId, getContext());
            final Trainer trainer = getTrainer();
            final boolean isFtmsRw;
            final boolean isFtms;
            // Without a stored Trainer, both flags default to false.
            if (trainer != null) {
                isFtms = trainer.isFtms();
                isFtmsRw = trainer.isFtmsRw();
            } else {
                isFtms = false;
                isFtmsRw = false;
            }

            // If both flags are true, only the read-only message is logged, but both flags are
            // still set on the trainer below.
            if (isFtms) {
                Logging.verbose("Creato BluetoothEliteTrainer con supporto FTMS (read only)");
            } else if (isFtmsRw) {
                Logging.verbose("Creato BluetoothEliteTrainer con supporto FTMS (read/write)");
            }
            bluetoothEliteTrainer.setFtms(isFtms);
            bluetoothEliteTrainer.setFtmsRw(isFtmsRw);
            return bluetoothEliteTrainer;
        } else {
            Logging.verbose("Creato BluetoothSpeedAndCadenceSensor per velocità");
            final BluetoothSpeedAndCadenceSensor bluetoothSpeedAndCadenceSensor = new BluetoothSpeedAndCadenceSensor(macAddress, inputSources, userId, getContext());
            // Example: if the power and trainer addresses are both AA:BB:CC:DD:EE:FF and the type
            // is not BTLE_TRAINER, this sensor gets power enabled, while createPowerSensor returns
            // null for the same setup.
            if (macAddress.equals(parameters.getPowerAddress())) {
                bluetoothSpeedAndCadenceSensor.setWithPower(true);
            }
            return bluetoothSpeedAndCadenceSensor;
        }
    }

    @Override
    public PowerSensor createPowerSensor() {
        Parameters parameters = getParameters();
        String macAddress = parameters.getPowerAddress();

        if (!isBluetoothLeAvailable() || TextUtils.isEmpty(macAddress) || !isValidMacAddress(macAddress)) {
            return null;
        }

        // When power and trainer are the same device, power is read through the trainer-address
        // sensor via setWithPower, so no second sensor object is made for that address.
        if (macAddress.equals(parameters.getTrainerAddress())) {
            return null;
        }
        User user = getUser();
        return new BluetoothPowerSensor(macAddress, user != null ? user.getId() : 0, getContext());
    }

    @Override
    public CadenceSensor createCadenceSensor() {
        Parameters parameters = getParameters();
        String macAddress = parameters.getCadenceAddress();

        if (!isBluetoothLeAvailable() || TextUtils.isEmpty(macAddress) || !isValidMacAddress(macAddress)) {
            return null;
        }

        long userId;
        User user = getUser();
        if (user != null) {
            userId = user.getId();
        } else {
            userId = 0;
        }

        Logging.verbose("Creato BluetoothSpeedAndCadenceSensor per cadenza");
        // inputSources is -1 here and cadence is switched on explicitly, so the speed and cadence
        // class is reused as a standalone cadence sensor.
        final BluetoothSpeedAndCadenceSensor bluetoothSpeedAndCadenceSensor = new BluetoothSpeedAndCadenceSensor(macAddress, -1, userId, getContext());
        bluetoothSpeedAndCadenceSensor.setWithCadence(true);
        return bluetoothSpeedAndCadenceSensor;
    }

    @Override
    public PedalingAnalyzableSensor createPedalingAnalyzableSensor() {
        Parameters parameters = getParameters();
        String macAddress = parameters.getTrainerAddress();

        if (!isBluetoothLeAvailable() || TextUtils.isEmpty(macAddress) || !isValidMacAddress(macAddress)) {

            return null;
        }

        long userId;
        User user = getUser();
        if (user != null) {
            userId = user.getId();
        } else {
            userId = 0;
        }

        if (parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
            Logging.verbose("Creato BluetoothEliteTrainer");
            // Unlike createSpeedAndCadenceSensor, this path passes 7 as inputSources and does not
            // set the isFtms or isFtmsRw flags on the trainer.
            return new BluetoothEliteTrainer(macAddress, 7, userId, getContext());
        } else {
            Logging.verbose("Creato BluetoothSpeedAndCadenceSensor per velocità");
            final BluetoothSpeedAndCadenceSensor bluetoothSpeedAndCadenceSensor = new BluetoothSpeedAndCadenceSensor(macAddress, 7, userId, getContext());
            if (macAddress.equals(parameters.getPowerAddress())) {
                bluetoothSpeedAndCadenceSensor.setWithPower(true);
            }
            return bluetoothSpeedAndCadenceSensor;
        }
    }

    @Override
    public RealMapWritableSensor createRealMapWritableSensor() {
        // Any exception, including one from a null user or null parameters, makes this method
        // return null.
        try {
            long userId = getUser().getId();
            Context context = getContext();
            String macAddress = getParameters().getTrainerAddress();

            return new BluetoothMapWritableSensor(macAddress, -1, userId, context);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public PmlConfigurableSensor createPmlSensor() {
        // Same pattern as createRealMapWritableSensor: any failure while building turns into null.
        try {
            long userId = getUser().getId();
            Context context = getContext();
            String macAddress = getParameters().getTrainerAddress();

            return new BluetoothPmlSensor(macAddress, userId, context);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isBluetoothLeAvailable() {
        // All three conditions must hold: an adapter exists, the API level is at least
        // JELLY_BEAN_MR2, and the device declares FEATURE_BLUETOOTH_LE. The adapter check runs
        // first.
        return BluetoothAdapter.getDefaultAdapter() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private boolean isValidMacAddress(String macAddress) {
        // Accepts six pairs of hex digits with a single separator used throughout, because the
        // backreference repeats whichever of ':' or '-' matched first; matches() requires the
        // whole string. Example: AA:BB:CC:DD:EE:FF and aa-bb-cc-dd-ee-ff pass, but
        // AA:BB-CC:DD:EE:FF fails.
        return Pattern.compile("[0-9a-fA-F]{2}(:|-)[0-9a-fA-F]{2}(?:\\1[0-9a-fA-F]{2}){4}$").matcher(macAddress).matches();
    }
}

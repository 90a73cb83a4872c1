/*
 * Adapts a Bluetooth LE power meter to the shared power sensor API by turning local broadcasts
 * from BluetoothLeService into power, cadence, speed, distance and calibration updates. connect
 * resets the decoder, registers bluetoothLeReceiver and binds the service. Once
 * bluetoothLeServiceConnection receives the binder, it initializes the service, passes on
 * calibration mode and asks it to connect to macAddress. Each broadcast is filtered by device
 * address before its action is handled. disconnect undoes the registration, the device link and
 * the binding, and tolerates being called more than once.
 */
package com.torritix.myetraining.sensor.bluetooth;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.sensor.shared.PowerSensorImpl;
import com.torritix.myetraining.sensor.shared.RawSpeedAndCadenceDecoder;
import com.torritix.myetraining.utils.Logging;

import java.util.UUID;

public class BluetoothPowerSensor extends PowerSensorImpl {
    /**
     * Both limits are passed unchanged to the decoder builder in the constructor; their effect is
     * decided inside RawSpeedAndCadenceDecoder.
     */
    private static final int MAX_EQUAL_SPEED_REV_SAMPLE_COUNT = 1;
    private static final int MAX_EQUAL_CADENCE_REV_SAMPLE_COUNT = 3;

    private final String macAddress;
    private BluetoothLeService bluetoothLeService;

    /**
     * One decoder instance serves every CSC measurement broadcast; it is built once in the
     * constructor and reset on each connect.
     */
    private RawSpeedAndCadenceDecoder decoder;

    /**
     * Both start at -1 until something sets them. calibrationStatus becomes 0 when calibration
     * mode is enabled, 1 on a failure broadcast, -2 on an unavailable broadcast and 2 on success.
     */
    private int calibrationOffset = -1;
    private int calibrationStatus = -1;
    /**
     * Hex text of the failure code from the last failure broadcast; it stays null until one
     * arrives.
     */
    private String calibrationFailureByte;

    // Variabile per tenere traccia della modalità di calibrazione
    private boolean calibrationMode = false;

    public BluetoothPowerSensor(String macAddress, long userId, Context context) {
        super(userId, context);
        this.macAddress = macAddress;
        
        // The circumference is read once here, so the decoder keeps the value present at
        // construction; the overflow and time fraction are fixed constants for this Bluetooth
        // path.
        this.decoder = new RawSpeedAndCadenceDecoder.Builder()
                .withSpeedOverflow(4294967296L)
                .withCircumference(getCircumference())
                .withMaxEqualCadenceRevSampleCount(MAX_EQUAL_CADENCE_REV_SAMPLE_COUNT)
                .withMaxEqualSpeedRevSampleCount(MAX_EQUAL_SPEED_REV_SAMPLE_COUNT)
                .withIsBluetooth(true)
                .withTimeFraction(2048)
                .create();
    }

    /**
     * This reaches the service only if it is called before the binding completes, because
     * onServiceConnected is the one place that forwards calibrationMode.
     */
    @Override
    public void setCalibrationMode(boolean enabled) {
        // Imposta la modalità di calibrazione secondo il parametro
        calibrationMode = enabled;
        
        // Stato 0: calibrazione in corso
        if (enabled) {
            // Disabling leaves calibrationStatus as it is, so the last result stays readable after
            // calibration ends.
            this.calibrationStatus = 0;
        }
    }

    @Override
    public double getCalibrationTargetSpeed() {
        // Always -1: this sensor supplies no target speed for calibration.
        return -1;
    }

    @Override
    public int getCalibrationStatus() {
        return calibrationStatus;
    }

    @Override
    public int getCalibrationOffset() {
        return calibrationOffset;
    }

    @Override
    public String getCalibrationFailureReason() {
        return calibrationFailureByte;
    }

    @Override
    public void connect() {
        // Clears the decoder's stored samples so readings from a previous session are not combined
        // with the new ones.
        decoder.reset();

        Context context = getContext();

        // start listening to the Bluetooth updates broadcasts
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.Actions.GATT_CONNECTED);
        intentFilter.addAction(Constants.Actions.GATT_DISCONNECTED);
        intentFilter.addAction(Constants.Actions.GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(Constants.Actions.GATT_DATA_AVAILABLE);
        intentFilter.addAction(Constants.Actions.GATT_LOG);
        intentFilter.addAction(Constants.Actions.GATT_CALIBRATION_SUCCESS);
        intentFilter.addAction(Constants.Actions.GATT_CALIBRATION_FAILURE);
        intentFilter.addAction(Constants.Actions.GATT_CALIBRATION_UNAVAILABLE);
        // The receiver is registered before binding, so broadcasts sent after connectPower are
        // already being listened for.
        LocalBroadcastManager.getInstance(context).registerReceiver(bluetoothLeReceiver, intentFilter);

        // start the Bluetooth Service
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed; the device connection itself is requested
        // later, in onServiceConnected.
        context.bindService(gattServiceIntent, bluetoothLeServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void disconnect() {
        Context context = getContext();

        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(bluetoothLeReceiver);
        } catch (IllegalArgumentException e) {
            // ignore if already unregistered
        }

        // The field is null when the service never bound or has gone away; in that case there is
        // no device link to close.
        if (bluetoothLeService != null) {
            bluetoothLeService.disconnectPower();
        }

        try {
            context.unbindService(bluetoothLeServiceConnection);
        } catch (IllegalArgumentException e) {
            // ignore if already unbound
        }
    }

    private final BroadcastReceiver bluetoothLeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String receivedMacAddress = intent.getStringExtra(Constants.Extras.GATT_ADDRESS);

            // Broadcasts carry the device address; events for another address, or with the extra
            // missing (which gives null), are dropped.
            if (!macAddress.equals(receivedMacAddress)) {
                return;
            }

            if (Constants.Actions.GATT_DATA_AVAILABLE.equals(action)) {

                final UUID uuid = (UUID) intent.getSerializableExtra(Constants.Extras.GATT_CHARACTERISTIC_UUID);

                // The power and CSC checks are separate ifs; a characteristic that matches neither
                // is ignored.
                if (BluetoothUtil.Defines.CHARACTERISTIC_CYCLING_POWER_MEASUREMENT.equals(uuid)) {
                    final Bundle bundle = intent.getBundleExtra(Constants.Extras.GATT_DATA);
                    final int power = bundle.getInt(BluetoothLeService.Keys.INSTANTANEOUS_POWER);
                    notifyPowerChanged(power);
                }

                if (BluetoothUtil.Defines.CHARACTERISTIC_CSC_MEASUREMENT.equals(uuid)) {
                    final Bundle bundle = intent.getBundleExtra(Constants.Extras.GATT_DATA);
                    int crankRevolutions = bundle.getInt(BluetoothLeService.Keys.CRANK_REVOLUTIONS);
                    int wheelRevolutions = bundle.getInt(BluetoothLeService.Keys.WHEEL_REVOLUTIONS);
                    long lastCrankEventTime = bundle.getLong(BluetoothLeService.Keys.LAST_CRANK_EVENT_TIME);
                    long lastWheelEventTime = bundle.getLong(BluetoothLeService.Keys.LAST_WHEEL_EVENT_TIME);

                    // The decoder turns raw revolution counts and event times into speed, cadence
                    // and distance using its earlier samples; listeners then get cadence, speed
                    // and distance in that order.
                    RawSpeedAndCadenceDecoder.Result result = decoder.decode(crankRevolutions, lastCrankEventTime, wheelRevolutions, lastWheelEventTime);
                    double speed = result.getSpeed();
                    int cadence = result.getCadence();
                    double distance = result.getDistance();

                    log("Decodificata velocità: " + speed);
                    log("Decodificata cadenza: " + cadence);

                    notifyCadenceChanged(cadence);
                    notifySpeedChanged(speed);
                    notifyDistanceChanged(distance);
                }

            } else if (Constants.Actions.GATT_CONNECTED.equals(action)) {
                log("Connesso al sensore potenza");
            } else if (Constants.Actions.GATT_DISCONNECTED.equals(action)) {
                // Only the disconnection is forwarded to listeners; the connected event is just
                // logged.
                notifyDisconnection();
            } else if (Constants.Actions.GATT_LOG.equals(action)) {
                String logMessage = intent.getStringExtra(Constants.Extras.GATT_LOG);
                log(logMessage);
            } else if (Constants.Actions.GATT_CALIBRATION_FAILURE.equals(action)) {
                calibrationStatus = 1;
                // A missing extra defaults to 0 and is formatted as hex text for
                // getCalibrationFailureReason.
                int failureData = intent.getIntExtra(Constants.Extras.GATT_DATA, 0);
                calibrationFailureByte = Logging.byteToHexString(failureData);

            } else if (Constants.Actions.GATT_CALIBRATION_UNAVAILABLE.equals(action)) {
                calibrationStatus = -2;
            } else if (Constants.Actions.GATT_CALIBRATION_SUCCESS.equals(action)) {
                // The offset falls back to -1 if the extra is missing, which is the same value it
                // has before any calibration.
                calibrationOffset = intent.getIntExtra(Constants.Extras.GATT_DATA,-1);
                calibrationStatus = 2;
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection bluetoothLeServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothLeService = ((BluetoothLeService.Binder) service).getService();
            // If initialize fails, nothing else happens here: no calibration mode is set,
            // connectPower is not called, and bluetoothLeService stays assigned.
            if (!bluetoothLeService.initialize()) {
                log("Impossibile inizializzare il BluetoothLeService");
            } else {
                log("BluetoothLeService inizializzato");
                
                // Se siamo in modalità calibrazione, impostiamo il BluetoothLeService in modalità calibrazione
                if (calibrationMode) {
                    log("Impostata la modalità di calibrazione power BTLE");
                    bluetoothLeService.setPowerCalibrationMode(true);
                }
                
                try {
                    // Waits 500 ms before connectPower; if the sleep is interrupted, the
                    // connection request is skipped entirely.
                    Thread.sleep(500);
                    log("Richiesta connessione potenza BTLE");
                    bluetoothLeService.connectPower(macAddress);
                } catch (InterruptedException e) {
                    // Ignora
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that disconnect does not call disconnectPower on a service that has gone
            // away.
            bluetoothLeService = null;
        }
    };
}

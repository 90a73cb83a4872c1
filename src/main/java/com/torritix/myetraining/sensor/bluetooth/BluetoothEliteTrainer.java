/*
 * Drives a Bluetooth LE smart trainer through a bound BluetoothLeService. connect registers a
 * local broadcast receiver and binds the service; once the service is bound, the stored mode flags
 * are pushed to it before it is asked to connect to the MAC address. Incoming GATT broadcasts for
 * that address become speed, cadence, distance and power notifications, calibration state, or
 * pedaling-analysis callbacks. Outgoing level, power and slope targets pass through a repeat
 * filter that drops identical requests but resends every sixth one. After service discovery,
 * control-permission, circumference and weight writes are chained by delays and control-point
 * replies, coordinated through the controlPermissionRequired flag.
 */
package com.torritix.myetraining.sensor.bluetooth;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.sensor.PedalingAnalyzable;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.shared.FitnessEquipmentImpl;
import com.torritix.myetraining.sensor.shared.RawSpeedAndCadenceDecoder;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.util.UUID;

public class BluetoothEliteTrainer extends FitnessEquipmentImpl {

    /**
     * Raw values of the out-of-range characteristic; getOutOfRange maps them to the codes 1 and 2.
     */
    private static final int SPEED_TOO_HIGH = 1;
    private static final int SPEED_TOO_LOW = -1;

    /**
     * Passed to the decoder as the number of identical revolution samples it may accept,
     * separately for crank and wheel.
     */
    private static final int MAX_EQUAL_CADENCE_REV_SAMPLE_COUNT = 3;
    private static final int MAX_EQUAL_SPEED_REV_SAMPLE_COUNT = 1;

    private final String macAddress;
    private RawSpeedAndCadenceDecoder decoder;
    private BluetoothLeService bluetoothLeService;

    /**
     * Last requested level and power, used by the repeat filter; -1 means nothing has been sent
     * since construction or disconnect.
     */
    private int oldLevelValue;
    private int oldPowerValue;
    /**
     * Boxed so that null can mean no slope has been sent yet, which forces the first sendSlope
     * call through.
     */
    private Double oldSlopeValue;
    /**
     * Counts suppressed repeats of the same value; once a counter reaches SAME_VALUE_COUNT the
     * value is resent and the counter goes back to zero.
     */
    private int levelValueSendRequestCount;
    private int powerValueSendRequestCount;
    private int slopeValueSendRequestCount;

    /**
     * Raw flag from the out-of-range characteristic, compared against SPEED_TOO_HIGH and
     * SPEED_TOO_LOW.
     */
    private int outOfRange;
    private boolean calibrationSpeedOk;
    private boolean calibrationMode;
    private boolean pedalingAnalysisMode;
    private double calibrationTargetSpeed;
    private int calibrationOffset;
    /**
     * Calibration progress as set here: -1 initially, 0 when calibration mode is set or started, 1
     * on failure, 2 on success, -2 when unavailable.
     */
    private int calibrationStatus;
    private int calibrationType;
    private String calibrationFailureByte;
    /**
     * Set after service discovery from whether the trainer exposes the system weight
     * characteristic; it gates both supportsSlope and writeWeight.
     */
    private boolean slopeSimulationAvailable;
    private boolean isFtms;
    private boolean isFtmsRw;
    /**
     * True from the moment control permission is requested until the next control-point reply is
     * handled, so that reply triggers the circumference write instead of the raw-data check.
     */
    private boolean controlPermissionRequired = false;

    /**
     * Number of identical requests dropped before the same value is resent; with 5, the sixth
     * repeat goes out.
     */
    private static final int SAME_VALUE_COUNT = 5;

    public BluetoothEliteTrainer(String macAddress, int sensorType, long orderID, Context context) {
        super(sensorType, orderID, context);
        // The -1 sentinels make the first level or power request differ from the stored value, so
        // it is sent unless it is itself -1.
        this.oldLevelValue = -1;
        this.oldPowerValue = -1;
        this.calibrationOffset = -1;
        this.calibrationStatus = -1;
        this.macAddress = macAddress;

        // Wheel and crank counters from CSC measurement notifications are turned into speed,
        // cadence and distance by this decoder, using the current circumference.
        decoder = new RawSpeedAndCadenceDecoder.Builder()
                .withSpeedOverflow(4294967296L)
                .withCircumference(getCircumference())
                .withMaxEqualCadenceRevSampleCount(MAX_EQUAL_CADENCE_REV_SAMPLE_COUNT)
                .withMaxEqualSpeedRevSampleCount(MAX_EQUAL_SPEED_REV_SAMPLE_COUNT)
                .withIsBluetooth(true)
                .withTimeFraction(2048)
                .create();
    }

    public void setFtms(boolean ftms) {
        isFtms = ftms;
    }

    public void setFtmsRw(boolean ftmsRw) {
        isFtmsRw = ftmsRw;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        // Resume only clears the brake-reset state on the service; pause does nothing, so the
        // receiver and binding stay active while paused.
        if (bluetoothLeService != null) {
            bluetoothLeService.clearResettingTrainerBrake();
        }
    }

    @Override
    public void connect() {
        // Clearing the decoder keeps revolution counts from an earlier session from producing a
        // bogus first delta.
        decoder.reset();

        final Context context = getContext();

        IntentFilter intentFilter = new IntentFilter(Constants.Actions.GATT_CONNECTED);
        intentFilter.addAction(Constants.Actions.GATT_DISCONNECTED);
        intentFilter.addAction(Constants.Actions.GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(Constants.Actions.GATT_DATA_AVAILABLE);
        intentFilter.addAction(Constants.Actions.GATT_ADDITIONAL_DATA_AVAILABLE);
        intentFilter.addAction(Constants.Actions.GATT_LOG);
        intentFilter.addAction(Constants.Actions.GATT_CALIBRATION_SUCCESS);
        intentFilter.addAction(Constants.Actions.GATT_CALIBRATION_STARTED);
        intentFilter.addAction(Constants.Actions.GATT_CALIBRATION_FAILURE);
        intentFilter.addAction(Constants.Actions.GATT_CALIBRATION_UNAVAILABLE);
        intentFilter.addAction(Constants.Actions.GATT_CALIBRATION_SPEED_OK);
        intentFilter.addAction(PedalingMessageReceiver.ACTION_INCOMING_DATA);
        intentFilter.addAction(PedalingMessageReceiver.ACTION_NULL_RECEIVED);
        intentFilter.addAction(PedalingMessageReceiver.ACTION_PEDAL_STROKE_RECEIVED);
        // The receiver is registered before binding, so broadcasts the service sends while
        // connecting are already caught.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                bluetoothLeReceiver, intentFilter);

        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; the real work continues in
        // bluetoothLeServiceConnection.onServiceConnected.
        context.bindService(gattServiceIntent, bluetoothLeServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void disconnect() {
        log("BluetoothEliteTrainer#disconnect");
        // Resetting the filter state makes the first level and power request after a reconnect go
        // out at once.
        levelValueSendRequestCount = 0;
        powerValueSendRequestCount = 0;
        oldPowerValue = -1;
        oldLevelValue = -1;
        Context context = getContext();

        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(bluetoothLeReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        if (bluetoothLeService != null) {
            bluetoothLeService.disconnectTrainer();
        }
        try {
            // Context.unbindService throws IllegalArgumentException when the connection is not
            // bound; the catch lets disconnect run more than once or before connect.
            getContext().unbindService(bluetoothLeServiceConnection);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public int getOutOfRange() {
        // SPEED_TOO_LOW is reported as 1, SPEED_TOO_HIGH as 2, and any other raw flag as 0.
        if (outOfRange == SPEED_TOO_LOW) {
            return 1;
        } else if (outOfRange == SPEED_TOO_HIGH) {
            return 2;
        }
        return 0;
    }

    @Override
    public int getRollDiameter() {
        return 0;
    }

    @Override
    public boolean supportsLevelMode() {
        return true;
    }

    @Override
    public boolean supportsPowerMode() {
        return true;
    }

    @Override
    public boolean containsPower() {
        return true;
    }

    @Override
    public void sendLevel(int level) {
        final Trainer trainer = getTrainer();

        // Defaults of 0..16 apply when no trainer is configured.
        double min = 0, max = 16;
        if (trainer != null) {
            min = trainer.getMinLevel();
            max = trainer.getMaxLevel();
        }

        // Scale the level from the trainer's range to 0..200
        int value = (int) (Math.max(0.0, level - min) / (max - min) * 200.0);

        // The filter compares the unscaled level, while the scaled value is what gets written.
        if (oldLevelValue != level) {
            oldLevelValue = level;
            levelValueSendRequestCount = 0;
            sendLevelInternal(value);
        } else {
            if (levelValueSendRequestCount >= SAME_VALUE_COUNT) {
                levelValueSendRequestCount = 0;
                sendLevelInternal(value);
            } else {
                this.levelValueSendRequestCount++;
            }
        }
    }

    @Override
    public void sendRawLevel(int level) {
        // Raw levels skip scaling and only have negatives raised to 0; they share oldLevelValue
        // and the counter with sendLevel, so the two methods filter each other's repeats.
        int value = Math.max(0, level);
        if (oldLevelValue != level) {
            oldLevelValue = level;
            levelValueSendRequestCount = 0;
            sendLevelInternal(value);
        } else {
            if (levelValueSendRequestCount >= SAME_VALUE_COUNT) {
                levelValueSendRequestCount = 0;
                sendLevelInternal(value);
            } else {
                this.levelValueSendRequestCount++;
            }
        }
    }

    @Override
    public void sendPower(int power) {
        log("Richiesta invio potenza: " + power);
        // The filter works on the requested watts, and the write uses them scaled and rounded,
        // e.g. 200 W with a factor of 1.1 writes 220.
        final double scaleFactor = getScaleFactor();
        if (oldPowerValue != power) {
            oldPowerValue = power;
            powerValueSendRequestCount = 0;
            sendPowerInternal((int) Math.round(power * scaleFactor));
        } else {
            if (powerValueSendRequestCount >= SAME_VALUE_COUNT) {
                powerValueSendRequestCount = 0;
                sendPowerInternal((int) Math.round(power * scaleFactor));
            } else {
                this.powerValueSendRequestCount++;
            }
        }
    }

    @Override
    public void resetBrake() {
        if (bluetoothLeService != null) {
            bluetoothLeService.resetTrainerBrake();
        }
    }

    @Override
    public boolean supportsSlope() {
        return slopeSimulationAvailable;
    }

    @Override
    public void sendSlope(double slope) {
        log("Richiesta invio pendenza: " + slope);
        // oldSlopeValue is unboxed here because slope is a primitive, so this is a numeric
        // comparison; the null check guards the unboxing on the first call.
        if (oldSlopeValue != null && oldSlopeValue == slope) {
            if (slopeValueSendRequestCount >= SAME_VALUE_COUNT) {
                slopeValueSendRequestCount = 0;
                sendSlopeInternal(slope);
            } else {
                this.slopeValueSendRequestCount++;
            }
        } else {
            oldSlopeValue = slope;
            slopeValueSendRequestCount = 0;
            sendSlopeInternal(slope);
        }
    }

    @Override
    public int getCalibrationOffset() {
        return calibrationOffset;
    }

    @Override
    public void setCalibrationMode(boolean enabled) {
        // Entering or leaving calibration mode resets the status to 0 (in progress); it affects
        // the service only if it is set before the binding completes.
        calibrationMode = enabled;
        calibrationStatus = 0;
    }

    @Override
    public int getCalibrationStatus() {
        return calibrationStatus;
    }

    @Override
    public void setCalibrationType(int calibrationType) {
        this.calibrationType = calibrationType;
        // Calibration type 1 turns on FTMS reception as well, so onServiceConnected will call
        // setTrainerFtms.
        if (calibrationType == 1) {
            isFtms = true;
        }
    }

    @Override
    public boolean isCalibrationSpeedOk() {
        return calibrationSpeedOk;
    }

    @Override
    public double getCalibrationTargetSpeed() {
        return calibrationTargetSpeed;
    }

    @Override
    public String getCalibrationFailureReason() {
        return calibrationFailureByte;
    }

    @Override
    public void setPedalingAnalysisMode(boolean pedalingAnalysisMode) {
        this.pedalingAnalysisMode = pedalingAnalysisMode;
    }

    private final BroadcastReceiver bluetoothLeReceiver = new BroadcastReceiver() {
        // Runs for every local broadcast with the registered actions; each is matched against one
        // action and, for data, one characteristic UUID.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String gattAddress = intent.getStringExtra(Constants.Extras.GATT_ADDRESS);

            // Broadcasts for other devices, or with no address extra, are ignored, because
            // macAddress.equals(null) is false.
            if (!macAddress.equals(gattAddress)) {
                return;
            }

            if (Constants.Actions.GATT_DATA_AVAILABLE.equals(action)) {

                UUID uuid = (UUID) intent.getSerializableExtra(Constants.Extras.GATT_CHARACTERISTIC_UUID);

                if (BluetoothUtil.Defines.CHARACTERISTIC_CSC_MEASUREMENT.equals(uuid)) {

                    Bundle bundle = intent.getBundleExtra(Constants.Extras.GATT_DATA);
                    int crankRevolutions = bundle.getInt(BluetoothLeService.Keys.CRANK_REVOLUTIONS);
                    int wheelRevolutions = bundle.getInt(BluetoothLeService.Keys.WHEEL_REVOLUTIONS);
                    long lastCrankEventTime = bundle.getLong(BluetoothLeService.Keys.LAST_CRANK_EVENT_TIME);
                    long lastWheelEventTime = bundle.getLong(BluetoothLeService.Keys.LAST_WHEEL_EVENT_TIME);

                    // The decoder gets the raw cumulative counts with their event times and
                    // derives the values from its previous sample, so calls must come in the order
                    // notifications arrive.
                    RawSpeedAndCadenceDecoder.Result decodedResult = decoder.decode(
                            crankRevolutions, lastCrankEventTime,
                            wheelRevolutions, lastWheelEventTime
                    );

                    double decodedSpeed = decodedResult.getSpeed();
                    int decodedCadence = decodedResult.getCadence();
                    double decodedDistance = decodedResult.getDistance();

                    log("Decodificata velocità: " + decodedSpeed);
                    log("Decodificata cadenza: " + decodedCadence);

                    // Cadence, speed and distance are all forwarded on every CSC sample, whatever
                    // values the decoder returned.
                    notifyCadenceChanged(decodedCadence);
                    notifySpeedChanged(decodedSpeed);
                    notifyDistanceChanged(decodedDistance);

                } else if (BluetoothUtil.Defines.CHARACTERISTIC_ELITE_OUT_OF_RANGE_FLAG.equals(uuid)) {
                    Bundle bundle = intent.getBundleExtra(Constants.Extras.GATT_DATA);
                    // Stored until getOutOfRange reads it; nothing is notified here.
                    outOfRange = bundle.getInt(BluetoothLeService.Keys.OUT_OF_RANGE);
                } else if (BluetoothUtil.Defines.CHARACTERISTIC_CYCLING_POWER_MEASUREMENT.equals(uuid)) {
                    final Bundle bundle = intent.getBundleExtra(Constants.Extras.GATT_DATA);

                    final int power = bundle.getInt(BluetoothLeService.Keys.INSTANTANEOUS_POWER);

                    notifyPowerChanged(power);
                } else if (BluetoothUtil.Defines.CHARACTERISTIC_INDOOR_BIKE_DATA.equals(uuid)) {

                    // The parcelable carries presence flags; each field is forwarded only when its
                    // flag is set, so a packet without speed leaves the last speed in place. This
                    // local variable hides the decoder field.
                    final IndoorBikeDecoder decoder = intent.getParcelableExtra(Constants.Extras.GATT_DATA);

                    if (decoder.instantaneousSpeedPresent) {
                        double speed = decoder.instantaneousSpeed;
                        log("Decodificata velocità: " + speed);
                        notifySpeedChanged(speed);
                    }

                    if (decoder.totalDistancePresent) {
                        int d = decoder.totalDistance;
                        notifyDistanceChanged(d);
                    }

                    if (decoder.instantaneousCadencePresent) {
                        int cadence = (int) decoder.instantaneousCadence;
                        notifyCadenceChanged(cadence);
                    }

                    if (decoder.instantaneousPowerPresent) {
                        int power = decoder.instantaneousPower;
                        notifyPowerChanged(power);
                    }

                } else if (BluetoothUtil.Defines.CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT.equals(uuid)) {
                    // In calibration mode a control-point reply carries the calibration target
                    // speed; outside it, the reply drives the setup sequence below.
                    if (calibrationMode) {
                        Bundle bundle = intent.getBundleExtra(Constants.Extras.GATT_DATA);
                        calibrationTargetSpeed = bundle.getDouble(BluetoothLeService.Keys.CALIBRATION_TARGET_SPEED_HIGH);
                    } else {
                        // This reply answers the control-permission request. writeCircumference
                        // runs while the flag is still true so it does not ask again and goes on
                        // to the write; the flag is cleared only afterwards.
                        if (controlPermissionRequired) {
                            writeCircumference();
                            controlPermissionRequired = false;
                            return;
                        }
                        final Bundle bundle = intent.getBundleExtra(Constants.Extras.GATT_DATA);
                        final byte[] rawData = bundle.getByteArray(BluetoothLeService.Keys.RAW_DATA);
                        // The length check protects the access to the second byte; only that one
                        // response code leads to the weight write.
                        if (rawData != null && rawData.length > 1) {
                            if (rawData[1] == 0x12) {
                                writeWeight();
                            }
                        }
                    }
                } else if (BluetoothUtil.Defines.CHARACTERISTIC_EEPROM_RESULT.equals(uuid)) {
                    final Bundle bundle = intent.getBundleExtra(Constants.Extras.GATT_DATA);
                    int result = bundle.getInt(BluetoothLeService.Keys.EEPROM_RESULT);
                    // A result of 254 is logged as NACK, anything else as ACK; the weight write
                    // follows in both cases.
                    if (result == 254) {
                        log("Received EEPROM result NACK");
                    } else {
                        log("Received EEPROM result ACK");
                    }
                    writeWeight();
                }

            } else if (Constants.Actions.GATT_ADDITIONAL_DATA_AVAILABLE.equals(action)) {

                // The bytes of the last power command go to the sensor listener unchanged.
                byte[] powerCommandBytes = intent.getByteArrayExtra(Constants.Extras.GATT_ADDITIONAL_DATA);

                Sensor.SensorListener listener = getSensorListener();
                if (listener != null) {
                    listener.onPowerSentChanged(powerCommandBytes);
                }

            } else if (Constants.Actions.GATT_CONNECTED.equals(action)) {
                log("Connected to trainer");
            } else if (Constants.Actions.GATT_DISCONNECTED.equals(action)) {
                // Resetting the decoder on disconnection keeps a reconnect from pairing new counts
                // with old ones.
                decoder.reset();
                notifyDisconnection();
            } else if (Constants.Actions.GATT_LOG.equals(action)) {
                String msg = intent.getStringExtra(Constants.Extras.GATT_LOG);
                log(msg);
            } else if (Constants.Actions.GATT_CALIBRATION_FAILURE.equals(action)) {
                calibrationStatus = 1;
                // A missing extra counts as 0; the failure reason is kept as a hex string for
                // getCalibrationFailureReason.
                int failureByte = intent.getIntExtra(Constants.Extras.GATT_DATA, 0);
                calibrationFailureByte = Logging.byteToHexString(failureByte);
            } else if (Constants.Actions.GATT_CALIBRATION_UNAVAILABLE.equals(action)) {
                calibrationStatus = -2;
            } else if (Constants.Actions.GATT_CALIBRATION_SUCCESS.equals(action)) {
                // A missing offset extra yields -1, the same value the field starts with.
                calibrationOffset = intent.getIntExtra(Constants.Extras.GATT_DATA, -1);
                log("Calibration success in BluetoothEliteTrainer, offset: " + calibrationOffset);
                calibrationStatus = 2;
            } else if (Constants.Actions.GATT_CALIBRATION_STARTED.equals(action)) {
                calibrationStatus = 0;
            } else if (Constants.Actions.GATT_CALIBRATION_SPEED_OK.equals(action)) {
                calibrationSpeedOk = true;
            } else if (PedalingMessageReceiver.ACTION_INCOMING_DATA.equals(action)) {
                // The three pedaling actions only forward to the pedaling analysis listener;
                // without a listener each is just logged.
                PedalingAnalyzable.PedalingAnalysisListener listener = getPedalingAnalysisListener();
                if (listener != null) {
                    listener.onPedalingIncomingData();
                } else {
                    log("Unable to notify pedaling incoming data");
                }
            } else if (PedalingMessageReceiver.ACTION_NULL_RECEIVED.equals(action)) {
                PedalingAnalyzable.PedalingAnalysisListener listener = getPedalingAnalysisListener();
                if (listener != null) {
                    listener.onPedalingAnalysisNullReceived();
                } else {
                    log("Unable to notify pedaling null");
                }
            } else if (PedalingMessageReceiver.ACTION_PEDAL_STROKE_RECEIVED.equals(action)) {
                log("PedalingMessageReceiver.ACTION_PEDAL_STROKE_RECEIVED notification");
                Bundle bundle = intent.getParcelableExtra(PedalingMessageReceiver.EXTRA_PEDAL_STROKE_DATA);
                PedalingAnalyzable.PedalingAnalysisListener listener = getPedalingAnalysisListener();
                if (listener != null) {
                    log("notification sent to listener");
                    listener.onPedalingAnalyisPageReceived(bundle);
                } else {
                    log("Unable to notify pedaling data");
                }
            } else if (Constants.Actions.GATT_SERVICES_DISCOVERED.equals(action)) {
                // Setup writes are skipped in calibration mode and before the service is bound.
                if (bluetoothLeService == null || calibrationMode) {
                    return;
                }
                // Clearing the flag lets writeCircumference send a fresh permission request after
                // each discovery.
                controlPermissionRequired = false;
                slopeSimulationAvailable = bluetoothLeService.trainerHasSystemWeightCharacteristic();
                // The 500 ms delay on the main looper gives the newly discovered services time
                // before the first write.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeCircumference();
                    }
                }, 500);
            }
        }
    };

    /**
     * The three write helpers drop the value, with only a log line, while the service is not
     * bound; the repeat filter has already recorded it as sent.
     */
    private void sendLevelInternal(int value) {
        if (bluetoothLeService != null) {
            bluetoothLeService.writeTrainerLevel(value);
        } else {
            log("Not sending level because bluetoothLeService is null");
        }
    }

    private void sendPowerInternal(int power) {
        if (bluetoothLeService != null) {
            log("--- EMASD-452 --- Sending power " + power);
            bluetoothLeService.writeTrainerPower(power);
        } else {
            log("Not sending power because bluetoothLeService is null");
        }
    }

    private void sendSlopeInternal(double slope) {
        if (bluetoothLeService != null) {
            bluetoothLeService.writeTrainerSlope(slope);
        } else {
            log("Not sending slope because bluetoothLeService is null");
        }
    }

    private final ServiceConnection bluetoothLeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder is cast to the service's own Binder type, so it only works for an
            // in-process binding of BluetoothLeService.
            bluetoothLeService = ((BluetoothLeService.Binder) service).getService();

            // If initialization fails, no flags are pushed and no connection is attempted.
            if (!bluetoothLeService.initialize()) {
                log("Impossibile inizializzare il BluetoothLeService");
            } else {
                log("BluetoothLeService inizializzato");

                // These flags are only ever turned on here, never off, and they are read at bind
                // time, so they must be set before connect for a new value to reach the service.
                if (calibrationMode) {
                    log("Impostata la modalità di calibrazione trainer BTLE");
                    bluetoothLeService.setTrainerCalibrationMode(true);
                    bluetoothLeService.setTrainerCalibraytionType(calibrationType);
                }

                if (pedalingAnalysisMode) {
                    log("Impostata la modalità analisi pedalata trainer BTLE");
                    bluetoothLeService.setTrainerPedalingAnalysisMode(true);
                }

                if (isFtms) {
                    log("Impostato flag per ricezione dati da FTMS");
                    bluetoothLeService.setTrainerFtms(true);
                }

                final Trainer trainer = getTrainer();
                final Parameters parameters = getParameters();
                boolean showCircumference = false;

                if (trainer != null && parameters != null) {
                    // The circumference is marked as shown only when both a trainer and parameters
                    // are available and Utils approves; this decides the branch in
                    // writeCircumference.
                    showCircumference = Utils.getInstance(getContext()).mustShowCircumference(trainer, parameters);
                }

                bluetoothLeService.setCircumferenceShown(showCircumference);

                // A missing trainer sends a roll diameter of 0.
                int rollDiameter = 0;
                if (trainer != null) {
                    rollDiameter = trainer.getRollDiameter();
                }

                bluetoothLeService.setRollDiameter(rollDiameter);

                if (isFtmsRw) {
                    log("Impostato flag per invio dati da FTMS");
                    bluetoothLeService.setTrainerFtmsRw(true);
                }

                try {
                    // The 500 ms sleep blocks the thread that delivers onServiceConnected before
                    // connecting; an interrupt skips connectTrainer altogether.
                    Thread.sleep(500);
                    log("Richiesta connessione EliteTrainer BTLE");
                    bluetoothLeService.connectTrainer(macAddress);
                } catch (InterruptedException ignored) {
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes the send helpers, resume and resetBrake skip their
            // calls until the service is bound again.
            bluetoothLeService = null;
        }
    };

    /**
     * Steps through one stage of the setup chain per call; the service must already be bound.
     */
    private void writeCircumference() {
        // Without a shown circumference only the weight is written, 750 ms later; on FTMS trainers
        // control permission is also requested, and the reply comes back through the control-point
        // branch.
        if (!bluetoothLeService.isCircumferenceShown()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeWeight();
                }
            }, 750);
            if (isFtms && !controlPermissionRequired) {
                bluetoothLeService.requireControlPermission();
                controlPermissionRequired = true;
            }
            return;
        }

        log("Starting circumference write...");

        // On FTMS the first call only requests permission; the control-point reply calls back in
        // with the flag still true, which reaches the circumference write.
        if (isFtms && !controlPermissionRequired) {
            bluetoothLeService.requireControlPermission();
            controlPermissionRequired = true;
            return;
        }

        final Parameters parameters = getParameters();

        // Without parameters nothing is written, and the weight write that would follow the reply
        // is skipped too.
        if (parameters != null) {
            int circumferenceToWrite = parameters.getCircumference();
            log("---> Value to write: " + circumferenceToWrite);
            bluetoothLeService.writeCircumference(circumferenceToWrite);
        }
    }

    private void writeWeight() {
        // Weight is written only when the trainer showed the system weight characteristic at
        // service discovery.
        if (slopeSimulationAvailable) {
            log("Starting weight write...");
            final Parameters parameters = getParameters();
            if (parameters != null) {
                int actualWeight = parameters.getWeight();
                int weightToWrite = actualWeight;
                // When the weight units are pounds, the stored weight is converted to kilograms.
                if (parameters.getWeightUnits() == Constants.WeightUnits.POUNDS) {
                    // Rounded to whole kilograms, e.g. if the converter gives 74.8 kg for 165 lb,
                    // 75 is written.
                    final double kg = Converters.convertPoundsToKilograms(actualWeight);
                    weightToWrite = (int) Math.round(kg);
                }
                bluetoothLeService.writeWeight(weightToWrite);
            }
        }
    }

}

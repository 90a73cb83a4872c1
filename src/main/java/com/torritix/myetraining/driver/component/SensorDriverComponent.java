/*
 * Collects live cycling readings (speed, distance, cadence, heart rate and power) from ANT or
 * Bluetooth sensors chosen from the stored Parameters, and once a second hands a sample Bundle to
 * a Driver.DriverListener. initialize builds a ConnectionHandler on the main looper, a
 * CollectorHandler on its own "Collector" thread and a Timer, then creates the sensors.
 * startConnection connects the trainer's speed-and-cadence sensor first, and its first speed
 * reading schedules the heart-rate, power and cadence connections. Each reading rearms delayed
 * erase messages that zero a stale value, and watchdog messages that trigger reset(), which
 * reconnects everything while carrying distance and elapsed seconds across. The state fields are
 * shared by these handlers, the timer task and the sensor callbacks, and saveState/restoreState
 * move them through a Bundle.
 */
package com.torritix.myetraining.driver.component;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dsi.ant.AntSupportChecker;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.driver.calculators.PowerCalculator;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.sensor.CadenceSensor;
import com.torritix.myetraining.sensor.HeartRateSensor;
import com.torritix.myetraining.sensor.PowerSensor;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.SensorFactory;
import com.torritix.myetraining.sensor.SpeedAndCadenceSensor;
import com.torritix.myetraining.sensor.ant.AntSensorFactory;
import com.torritix.myetraining.sensor.bluetooth.BluetoothSensorFactory;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.TransactionLogger;
import com.torritix.myetraining.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as both the data and the log listener of every sensor it creates, and forwards trainer
 * commands (level, resistance, slope) to the speed-and-cadence sensor.
 */
public class SensorDriverComponent implements DriverComponent, Sensor.SensorListener, Sensor.LogListener {
    /**
     * Speed below which a trainer flagged for high power reduce gets a scale factor under 1.0 in
     * calculateScaleFactor.
     */
    private static final double HIGH_POWER_REDUCE_SPEED_THRESHOLD = 10.0;
    /**
     * Erase delays zero a value that has stopped arriving; each is longer than the matching
     * watchdog delay (9000 vs 6000 ms, 24000 vs 16000 ms), so a silent sensor first triggers a
     * reset and only later has its value zeroed.
     */
    private static final long INTERVAL_ERASE_HEART_RATE = 9000L;
    /**
     * The _BTLE variants replace the plain ones when the belt or trainer is configured as
     * Bluetooth.
     */
    private static final long INTERVAL_ERASE_HEART_RATE_BTLE = 22500L;
    private static final long INTERVAL_ERASE_POWER = 24000L;
    private static final long INTERVAL_ERASE_POWER_BTLE = 30000L;
    private static final long INTERVAL_ERASE_SPEED_AND_CADENCE = 24000L;
    private static final long INTERVAL_ERASE_SPEED_AND_CADENCE_BTLE = 30000L;
    /**
     * How long startConnection waits for a first WHAT_INCOMING_DATA before reporting no data and
     * disconnecting.
     */
    private static final long INTERVAL_NO_INCOMING_DATA = 35000L;
    /**
     * Pause between the disconnect in reset() and the reconnect of the speed-and-cadence sensor.
     */
    private static final long INTERVAL_RECONNECT_UPON_RESET = 1000L;
    /**
     * After a reset, WHAT_RESET fires this long later and resets again if no speed has arrived
     * yet, giving a retry every 10 seconds.
     */
    private static final long INTERVAL_RESET = 10000L;
    /**
     * Period of the timer task that computes elapsed seconds and emits a sample.
     */
    private static final long INTERVAL_SENSOR_COLLECTOR = 1000L;
    private static final long INTERVAL_WATCHDOG_HEART_RATE = 6000L;
    private static final long INTERVAL_WATCHDOG_HEART_RATE_BTLE = 15000L;
    private static final long INTERVAL_WATCHDOG_SPEED_AND_CADENCE = 16000L;
    private static final long INTERVAL_WATCHDOG_SPEED_AND_CADENCE_BTLE = 20000L;
    /**
     * Delay between stopTraining and the actual sensor disconnect.
     */
    private static final long INTERVAL_DELAYED_DISCONNECT = 1500L;

    private CadenceSensor cadenceSensor;
    private int currentCadence;
    private double currentDistance;
    private int currentHeartRate;
    private int currentPower;
    private int currentSeconds;
    private double currentSpeed;
    /**
     * Raw sensor distance of the first sample after a (re)connection, subtracted from later raw
     * values.
     */
    private double distanceOffset;
    /**
     * Value of currentDistance when the ongoing pause began; only set on the first pauseTraining
     * of a pause.
     */
    private double distanceWhenCurrentPausedStarted;
    /**
     * Distance carried across a reset and added back to the new sensor's readings.
     */
    private double distanceWhenReset;
    private boolean explicitDisconnect;
    private boolean firstDistanceReceived;
    private boolean firstSpeedReceived;
    private boolean hasBeenReset;
    /**
     * True when no power sensor exists; otherwise mirrors the power sensor's offset state and is
     * compared against it to detect changes worth persisting.
     */
    private boolean hasPowerOffset;
    private HeartRateSensor heartRateSensor;
    private long lastNonNullSpeedTimestamp;
    private Driver.DriverListener listener;
    private boolean mustHideCadence;
    private boolean mustRequestPowerOffset;
    /**
     * Starts true so isWaitingForData is false until startConnection clears it; set back to true
     * once the listener has been told whether data arrived.
     */
    private boolean notifiedIncomingData = true;
    private PowerSensor powerSensor;
    /**
     * Last packet reported by a sensor through onPowerSentChanged, forwarded unchanged in every
     * sample.
     */
    private byte[] powerSentPacket;
    private boolean paused;
    private SpeedAndCadenceSensor speedAndCadenceSensor;
    /**
     * Thread whose looper runs CollectorHandler, so erase and watchdog messages are handled off
     * the main thread.
     */
    private HandlerThread collector;
    private Handler collectorHandler;
    private Handler connectionHandler;
    private Context context;
    private Timer timer;
    /**
     * Distance ridden while paused, summed over all pauses since the last reset and subtracted
     * from the reported distance.
     */
    private double totalDistanceWhenPaused;
    private final User user;
    private final Parameters parameters;
    private final int trainingType;

    private int secondsWhenReset;
    /**
     * Seconds spent paused since startTs, subtracted from wall-clock elapsed time in the timer
     * task.
     */
    private int pauseDelta;
    /**
     * Wall-clock time of the first distance sample after a (re)connection; elapsed seconds are
     * counted from here.
     */
    private long startTs;
    private int secondsWhenCurrentPauseStarted;
    private final TransactionLogger transactionLogger = TransactionLogger.newInstance("sensor_");


    /**
     * Only stores the arguments; no sensor, thread or handler exists until initialize is called.
     */
    public SensorDriverComponent(User user, Parameters parameters, int trainingType) {
        this.user = user;
        this.parameters = parameters;
        this.trainingType = trainingType;
    }

    /**
     * Bundle keys for saveState and restoreState, one per persisted field.
     */
    private static class StateKeys {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(StateKeys.class);
        static final String CURRENT_CADENCE = KEY_CREATOR.key("CURRENT_CADENCE");
        static final String CURRENT_DISTANCE = KEY_CREATOR.key("CURRENT_DISTANCE");
        static final String CURRENT_HEART_RATE = KEY_CREATOR.key("CURRENT_HEART_RATE");
        static final String CURRENT_POWER = KEY_CREATOR.key("CURRENT_POWER");
        static final String CURRENT_SPEED = KEY_CREATOR.key("CURRENT_SPEED");
        static final String LAST_NON_NULL_SPEED_TIMESTAMP = KEY_CREATOR.key("LAST_NON_NULL_SPEED_TIMESTAMP");
        static final String DISTANCE_OFFSET = KEY_CREATOR.key("DISTANCE_OFFSET");
        static final String FIRST_DISTANCE_RECEIVED = KEY_CREATOR.key("FIRST_DISTANCE_RECEIVED");
        static final String FIRST_SPEED_RECEIVED = KEY_CREATOR.key("FIRST_SPEED_RECEIVED");
        static final String HAS_BEEN_RESET = KEY_CREATOR.key("HAS_BEEN_RESET");
        static final String MUST_HIDE_CADENCE = KEY_CREATOR.key("MUST_HIDE_CADENCE");
        static final String NOTIFIED_INCOMING_DATA = KEY_CREATOR.key("NOTIFIED_INCOMING_DATA");
        static final String PAUSED = KEY_CREATOR.key("PAUSED");
        static final String EXPLICIT_DISCONNECT = KEY_CREATOR.key("EXPLICIT_DISCONNECT");
        static final String TOTAL_DISTANCE_WHEN_PAUSED = KEY_CREATOR.key("TOTAL_DISTANCE_WHEN_PAUSED");
        static final String DISTANCE_WHEN_CURRENT_PAUSED_STARTED = KEY_CREATOR.key("DISTANCE_WHEN_CURRENT_PAUSED_STARTED");
        static final String DISTANCE_WHEN_RESET = KEY_CREATOR.key("DISTANCE_WHEN_RESET");
        static final String POWER_SENT_PACKET = KEY_CREATOR.key("POWER_SENT_PACKET");
        static final String HAS_POWER_OFFSET = KEY_CREATOR.key("HAS_POWER_OFFSET");
        static final String MUST_REQUEST_POWER_OFFSET = KEY_CREATOR.key("MUST_REQUEST_POWER_OFFSET");
        static final String CURRENT_SECONDS = KEY_CREATOR.key("CURRENT_SECONDS");
        static final String SECONDS_WHEN_RESET = KEY_CREATOR.key("SECONDS_WHEN_RESET");
        static final String PAUSE_DELTA = KEY_CREATOR.key("PAUSE_DELTA");
        static final String START_TS = KEY_CREATOR.key("START_TS");
        static final String SECONDS_WHEN_CURRENT_PAUSE_STARTED = KEY_CREATOR.key("SECONDS_WHEN_CURRENT_PAUSE_STARTED");
    }

    /**
     * Snapshots the numeric and flag state; sensors, handlers, the timer and the listener are not
     * saved and are rebuilt by initialize.
     */
    @Override
    public Bundle saveState() {
        Bundle bundle = new Bundle();

        bundle.putInt(StateKeys.CURRENT_CADENCE, currentCadence);
        bundle.putDouble(StateKeys.CURRENT_DISTANCE, currentDistance);
        bundle.putInt(StateKeys.CURRENT_HEART_RATE, currentHeartRate);
        bundle.putInt(StateKeys.CURRENT_POWER, currentPower);
        bundle.putDouble(StateKeys.CURRENT_SPEED, currentSpeed);
        bundle.putLong(StateKeys.LAST_NON_NULL_SPEED_TIMESTAMP, lastNonNullSpeedTimestamp);
        bundle.putDouble(StateKeys.DISTANCE_OFFSET, distanceOffset);
        bundle.putBoolean(StateKeys.FIRST_DISTANCE_RECEIVED, firstDistanceReceived);
        bundle.putBoolean(StateKeys.FIRST_SPEED_RECEIVED, firstSpeedReceived);
        bundle.putBoolean(StateKeys.HAS_BEEN_RESET, hasBeenReset);
        bundle.putBoolean(StateKeys.MUST_HIDE_CADENCE, mustHideCadence);
        bundle.putBoolean(StateKeys.NOTIFIED_INCOMING_DATA, notifiedIncomingData);
        bundle.putBoolean(StateKeys.PAUSED, paused);
        bundle.putBoolean(StateKeys.EXPLICIT_DISCONNECT, explicitDisconnect);
        bundle.putDouble(StateKeys.TOTAL_DISTANCE_WHEN_PAUSED, totalDistanceWhenPaused);
        bundle.putDouble(StateKeys.DISTANCE_WHEN_CURRENT_PAUSED_STARTED, distanceWhenCurrentPausedStarted);
        bundle.putDouble(StateKeys.DISTANCE_WHEN_RESET, distanceWhenReset);
        bundle.putByteArray(StateKeys.POWER_SENT_PACKET, powerSentPacket);
        bundle.putBoolean(StateKeys.HAS_POWER_OFFSET, hasPowerOffset);
        bundle.putBoolean(StateKeys.MUST_REQUEST_POWER_OFFSET, mustRequestPowerOffset);
        bundle.putInt(StateKeys.CURRENT_SECONDS, currentSeconds);
        bundle.putInt(StateKeys.SECONDS_WHEN_RESET, secondsWhenReset);
        bundle.putInt(StateKeys.PAUSE_DELTA, pauseDelta);
        bundle.putLong(StateKeys.START_TS, startTs);
        bundle.putInt(StateKeys.SECONDS_WHEN_CURRENT_PAUSE_STARTED, secondsWhenCurrentPauseStarted);

        return bundle;
    }

    @Override
    public void restoreState(Bundle bundle) {
        if (bundle == null)
            return;

        currentCadence = bundle.getInt(StateKeys.CURRENT_CADENCE);
        currentDistance = bundle.getDouble(StateKeys.CURRENT_DISTANCE);
        currentHeartRate = bundle.getInt(StateKeys.CURRENT_HEART_RATE);
        currentPower = bundle.getInt(StateKeys.CURRENT_POWER);
        currentSpeed = bundle.getDouble(StateKeys.CURRENT_SPEED);
        lastNonNullSpeedTimestamp = bundle.getLong(StateKeys.LAST_NON_NULL_SPEED_TIMESTAMP);
        distanceOffset = bundle.getDouble(StateKeys.DISTANCE_OFFSET);
        firstDistanceReceived = bundle.getBoolean(StateKeys.FIRST_DISTANCE_RECEIVED);
        firstSpeedReceived = bundle.getBoolean(StateKeys.FIRST_SPEED_RECEIVED);
        hasBeenReset = bundle.getBoolean(StateKeys.HAS_BEEN_RESET);
        mustHideCadence = bundle.getBoolean(StateKeys.MUST_HIDE_CADENCE);
        notifiedIncomingData = bundle.getBoolean(StateKeys.NOTIFIED_INCOMING_DATA);
        paused = bundle.getBoolean(StateKeys.PAUSED);
        explicitDisconnect = bundle.getBoolean(StateKeys.EXPLICIT_DISCONNECT);
        totalDistanceWhenPaused = bundle.getDouble(StateKeys.TOTAL_DISTANCE_WHEN_PAUSED);
        distanceWhenCurrentPausedStarted = bundle.getDouble(StateKeys.DISTANCE_WHEN_CURRENT_PAUSED_STARTED);
        distanceWhenReset = bundle.getDouble(StateKeys.DISTANCE_WHEN_RESET);
        powerSentPacket = bundle.getByteArray(StateKeys.POWER_SENT_PACKET);
        hasPowerOffset = bundle.getBoolean(StateKeys.HAS_POWER_OFFSET);
        mustRequestPowerOffset = bundle.getBoolean(StateKeys.MUST_REQUEST_POWER_OFFSET);
        currentSeconds = bundle.getInt(StateKeys.CURRENT_SECONDS);
        secondsWhenReset = bundle.getInt(StateKeys.SECONDS_WHEN_RESET);
        pauseDelta = bundle.getInt(StateKeys.PAUSE_DELTA);
        startTs = bundle.getLong(StateKeys.START_TS);
        secondsWhenCurrentPauseStarted = bundle.getInt(StateKeys.SECONDS_WHEN_CURRENT_PAUSE_STARTED);
    }


    @Override
    public void onLog(String message, String tag) {
        log(message);
    }

    private void log(String message) {
        transactionLogger.log(message);
        Logging.debug(String.format("SensorDriverComponent: %s", message));
    }

    @Override
    public Parameters getParameters() {
        return this.parameters;
    }

    @Override
    public int getOutOfRange() {
        // Reads the field once into a local so the null check and the call see the same sensor;
        // returns -1 when no speed-and-cadence sensor exists.
        SpeedAndCadenceSensor speedAndCadenceSensor = this.speedAndCadenceSensor;
        return speedAndCadenceSensor != null ? speedAndCadenceSensor.getOutOfRange() : -1;
    }

    @Override
    public int getCurrentHeartRate() {
        return this.currentHeartRate;
    }

    @Override
    public void setDriverListener(Driver.DriverListener listener) {
        this.listener = listener;
    }

    @Override
    public void sendLevelValue(int level) {
        if (this.speedAndCadenceSensor != null) {
            double calculateScaleFactor = this.calculateScaleFactor(this.currentSpeed);
            this.speedAndCadenceSensor.setScaleFactor(calculateScaleFactor);
            this.speedAndCadenceSensor.sendLevel(level);
        }
    }

    @Override
    public void sendResistanceValue(int resistance) {
        // Same scale-factor step as sendLevelValue, then the resistance value is passed to the
        // sensor through sendPower.
        if (this.speedAndCadenceSensor != null) {
            Logging.debug("--- EMASD-452 --- " + "sending resistance value " + resistance);

            double calculateScaleFactor = this.calculateScaleFactor(this.currentSpeed);
            this.speedAndCadenceSensor.setScaleFactor(calculateScaleFactor);
            this.speedAndCadenceSensor.sendPower(resistance);
        }
    }

    @Override
    public void sendSlopeValue(double slope) {
        // Slope goes straight to the sensor with no scale factor; without a sensor the value is
        // dropped.
        SpeedAndCadenceSensor speedAndCadenceSensor = this.speedAndCadenceSensor;
        if (speedAndCadenceSensor != null)
            speedAndCadenceSensor.sendSlope(slope);
    }

    @Override
    public boolean supportsSlope() {
        SpeedAndCadenceSensor speedAndCadenceSensor = this.speedAndCadenceSensor;
        return speedAndCadenceSensor != null && speedAndCadenceSensor.supportsSlope();
    }

    @Override
    public PowerCalculator createPowerCalculator() {
        throw new IllegalStateException("This class must not be used undecorated!");
    }

    @Override
    public Evaluator createTrainingEvaluator(HistoryRecord historyRecord) {
        throw new IllegalStateException("This class must not be used undecorated!");
    }

    @Override
    public boolean isWaitingForData() {
        return !this.notifiedIncomingData;
    }

    @Override
    public void onIncomingDataNotificationFailed(boolean incomingData) {
        this.notifiedIncomingData = false;
    }

    @Override
    public void pauseTraining() {
        boolean wasPaused = this.paused;
        this.paused = true;
        SpeedAndCadenceSensor speedAndCadenceSensor = this.speedAndCadenceSensor;
        if (speedAndCadenceSensor != null) {
            speedAndCadenceSensor.pause();
            this.speedAndCadenceSensor.resetBrake();
        }
        if (!wasPaused) {
            distanceWhenCurrentPausedStarted = currentDistance;
            secondsWhenCurrentPauseStarted = currentSeconds;
        }
    }

    @Override
    public void resumeTraining() {
        resetSecondsSinceLastNonNullSpeed();
        boolean wasPaused = this.paused;
        this.paused = false;
        SpeedAndCadenceSensor speedAndCadenceSensor = this.speedAndCadenceSensor;
        if (speedAndCadenceSensor != null) {
            speedAndCadenceSensor.resume();
        }
        // Folds the pause into the running totals only when a pause was actually in progress.
        // Example: paused at distance 1000 and 300 s, resumed at 1040 and 320 s, adds 40 to
        // totalDistanceWhenPaused and 20 to pauseDelta.
        if (wasPaused) {
            totalDistanceWhenPaused += currentDistance - distanceWhenCurrentPausedStarted;
            pauseDelta += currentSeconds - secondsWhenCurrentPauseStarted;
        }
    }

    @Override
    public void abortConnection() {
        Handler handler = this.connectionHandler;
        if (handler != null) {
            handler.removeMessages(ConnectionHandler.WHAT_RESET);
        }
        this.explicitDisconnect = true;
        this.disconnectFromSensors();
        this.log("Connection aborted");
    }

    @Override
    public void startConnection() {
        boolean permissionGranted = true;
        int trainerSensorType = getParameters().getTrainerSensorType();

        if (trainerSensorType == Constants.SensorType.ANT
                || trainerSensorType == Constants.SensorType.ANT_FE) {
            // ANT types need the ANT add-on or the ANT feature on the device.
            permissionGranted = AntSupportChecker.hasAntAddOn(context) || AntSupportChecker.hasAntFeature(context);
        }
        else if (trainerSensorType == Constants.SensorType.BLUETOOTH
                || trainerSensorType == Constants.SensorType.BTLE_TRAINER) {
            // Bluetooth types need a default adapter that is switched on.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            permissionGranted = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        }

        // On failure the listener hears onIncomingData(false) at once and nothing is connected or
        // scheduled.
        if (!permissionGranted) {
            if (listener != null)
                listener.onIncomingData(false);
            return;
        }

        notifiedIncomingData = false;
        explicitDisconnect = false;

        // Only the trainer is connected here; heart rate, power and cadence follow from the first
        // speed reading in onSpeedChanged. Requires initialize to have created connectionHandler.
        connectionHandler.obtainMessage(ConnectionHandler.WHAT_CONNECT_SPEED_AND_CADENCE).sendToTarget();

        // Removing an earlier timeout first keeps a repeated startConnection from leaving two
        // no-data timers running.
        connectionHandler.removeMessages(ConnectionHandler.WHAT_NO_INCOMING_DATA);
        Message message = connectionHandler.obtainMessage(ConnectionHandler.WHAT_NO_INCOMING_DATA);
        connectionHandler.sendMessageDelayed(message, INTERVAL_NO_INCOMING_DATA);

        if (listener != null)
            listener.onConnectionStarted();
    }

    @Override
    public void initialize(Context context) {
        this.context = context;
        legacyOnCreate();

        // setupSensors, called from legacyOnCreate, has to run first because a separate cadence
        // sensor overrides this flag to false.
        mustHideCadence = Utils.getInstance(context).mustHideCadence(user, trainingType);
        if (cadenceSensor != null)
            mustHideCadence = false;
    }

    @Override
    public void startTraining() {
        try {
            // Fixed-rate scheduling on the daemon timer thread, first run immediately, then every
            // INTERVAL_SENSOR_COLLECTOR ms.
            this.timer.scheduleAtFixedRate(new TimerTask() {
                @Override // java.util.TimerTask
                public void run() {
                    // Elapsed seconds since the first distance sample minus seconds spent paused;
                    // integer division truncates, so 12999 ms gives 12.
                    int rawSeconds =  ((int)((System.currentTimeMillis() - startTs) / 1000L)) - pauseDelta;

                    log("Raw seconds " + rawSeconds);
                    log("Seconds when reset " + secondsWhenReset);

                    // Once the post-reset connection has delivered positive speed, time before the
                    // reset is added back. Example: secondsWhenReset 600 and 30 s since the new
                    // startTs give 630.
                    int seconds = (!hasBeenReset) ? rawSeconds + secondsWhenReset : rawSeconds;
                    currentSeconds = seconds;

                    // While paused no sample is emitted and the trainer is sent level 0 every
                    // tick.
                    if (!paused)
                        notifyData();
                    else
                        sendLevelValue(0);

                }
            }, (long) 0, INTERVAL_SENSOR_COLLECTOR);

            log("Avviata la raccolta dei dati dai sensori");

        } catch (Exception e) {
        }
        resetSecondsSinceLastNonNullSpeed();
    }

    @Override
    public void stopTraining() {
        Handler handler = this.connectionHandler;
        if (handler != null) {
            handler.removeMessages(ConnectionHandler.WHAT_RESET);
        }
        HandlerThread handlerThread = this.collector;
        if (handlerThread != null) {
            handlerThread.quit();
        }
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
            this.timer.purge();
        }
        // Set before disconnecting so no reset can start from a watchdog while the sensors go
        // away.
        explicitDisconnect = true;
        SpeedAndCadenceSensor speedAndCadenceSensor = this.speedAndCadenceSensor;
        if (speedAndCadenceSensor != null) {
            speedAndCadenceSensor.resetBrake();
        }
        this.log("Interrotta la raccolta dei dati dai sensori");
        // Pending connect messages are removed and the disconnect is deferred by
        // INTERVAL_DELAYED_DISCONNECT, after resetBrake has already been issued.
        this.disconnectFromSensorsDelayed();
    }

    @Override
    public void onDestroy() {
        if (this.collector != null) {
            this.collector.quit();
        }
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.transactionLogger.close();
    }

    @Override
    public boolean mustRequestPowerOffset() {
        return this.mustRequestPowerOffset;
    }

    @Override
    public void setPowerOffset(int value) {
        // Without a power sensor the offset value is dropped.
        PowerSensor powerSensor = this.powerSensor;
        if (powerSensor != null) {
            powerSensor.setOffset(value);
        }
    }

    @Override
    public boolean isPowerCtf() {
        PowerSensor powerSensor = this.powerSensor;
        return powerSensor != null && powerSensor.isCtf();
    }

    @Override
    public long getSecondsSinceLastNonNullSpeeed() {
        // The division is integer, so the result is already truncated before Math.floor; 2999 ms
        // gives 2.
        return (long) Math.floor((double) ((System.currentTimeMillis() - this.lastNonNullSpeedTimestamp) / 1000L));
    }

    @Override
    public void resetSecondsSinceLastNonNullSpeed() {
        this.lastNonNullSpeedTimestamp = System.currentTimeMillis();
    }

    @Override
    public void onCadenceChanged(int cadence, Sensor sensor) {
        CadenceSensor cadenceSensor = this.cadenceSensor;
        if (cadenceSensor == null || cadenceSensor.equals(sensor)) {
            this.currentCadence = cadence;
        }
    }

    @Override
    public void onDistanceChanged(double value, Sensor sensor) {
        if (!this.speedAndCadenceSensor.equals(sensor))
            return;

        // Right after a reset the new connection's first sample is skipped while the raw value is
        // at or above distanceWhenReset. Example: with 300 carried over, raw 1520 is skipped and
        // raw 5 is taken as the new offset.
        if (!this.firstDistanceReceived && (this.distanceWhenReset > 0.0) && value >= this.distanceWhenReset) {
            this.log("campione scartato: value = " + value + ", distanceWhenReset = " + this.distanceWhenReset);
            return;
        }

        // Nothing is counted until positive speed clears hasBeenReset, and a non-positive raw
        // value after the first one is ignored.
        if (this.hasBeenReset || (this.firstDistanceReceived && value <= 0.0))
            return;

        // The first accepted sample fixes the offset and restarts the clock and pause bookkeeping
        // from zero, so both distance and seconds restart from this moment.
        if (!this.firstDistanceReceived) {
            this.firstDistanceReceived = true;
            this.distanceOffset = value;

            this.distanceWhenCurrentPausedStarted = 0;
            this.totalDistanceWhenPaused = 0;

            this.startTs = System.currentTimeMillis();
            this.pauseDelta = 0;
            this.secondsWhenCurrentPauseStarted = 0;
        }

        this.log("ricevuta distanza " + value);
        this.log("distanceoffset " + this.distanceOffset);
        this.log("distanceWhenReset " + this.distanceWhenReset);

        // Example: offset 5, distanceWhenReset 300, raw 25 gives 320; with no reset, offset 1200
        // and raw 1500 give 300.
        double distance = (value - this.distanceOffset) + this.distanceWhenReset;

        this.log("calcolata distanza: " + distance);

        // Keeps currentDistance from going backwards; a lower computed value is only logged.
        if (this.currentDistance > distance) {
            this.log("distanza retrocessa");
        } else {
            this.currentDistance = distance;
        }

        this.log("currentDistance " + this.currentDistance);
    }

    @Override
    public void onHeartRateChanged(int value, Sensor sensor) {
        this.log("ricevuta HR " + value);

        HeartRateSensor heartRateSensor = this.heartRateSensor;
        // With a heart-rate sensor configured, heart rate from any other sensor is ignored;
        // without one, any sensor's value is taken.
        if (heartRateSensor != null && !heartRateSensor.equals(sensor)) {
            this.log("ignora HR proveniente da FE-C se in uso cardiofrequenzimetro");
            return;
        }
        this.currentHeartRate = value;
        // Each reading pushes back both the erase and the watchdog deadlines, so they fire only
        // after that long without a new reading.
        this.collectorHandler.removeMessages(CollectorHandler.WHAT_ERASE_HEART_RATE);
        this.collectorHandler.removeMessages(CollectorHandler.WHAT_WATCHDOG_HEART_RATE);

        long em = INTERVAL_ERASE_HEART_RATE;
        long wdhr = INTERVAL_WATCHDOG_HEART_RATE;

        // Longer Bluetooth delays are picked from the belt type, not the trainer type.
        if (this.parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH) {
            em = INTERVAL_ERASE_HEART_RATE_BTLE;
            wdhr = INTERVAL_WATCHDOG_HEART_RATE_BTLE;
        }
        this.collectorHandler.sendMessageDelayed(this.collectorHandler.obtainMessage(CollectorHandler.WHAT_ERASE_HEART_RATE),
                em);

        this.collectorHandler.sendMessageDelayed(this.collectorHandler.obtainMessage(CollectorHandler.WHAT_WATCHDOG_HEART_RATE),
                wdhr);
    }

    @Override
    public void onSpeedChanged(double value, Sensor sensor) {
        if (!speedAndCadenceSensor.equals(sensor)) {
            return;
        }
        // The first speed after a (re)connection staggers the other sensors' connections by 100,
        // 200 and 300 ms.
        if (!this.firstSpeedReceived) {
            this.connectionHandler.sendMessageDelayed(this.connectionHandler.obtainMessage(ConnectionHandler.WHAT_CONNECT_HEART_RATE),
                    100L);
            this.connectionHandler.sendMessageDelayed(this.connectionHandler.obtainMessage(ConnectionHandler.WHAT_CONNECT_POWER),
                    200L);
            this.connectionHandler.sendMessageDelayed(this.connectionHandler.obtainMessage(ConnectionHandler.WHAT_CONNECT_CADENCE),
                    300L);
            this.firstSpeedReceived = true;
            // Without a separate power sensor, speed is enough to report incoming data; with one,
            // onPowerChanged reports it. Both are skipped during a reset.
            if (!this.hasBeenReset && this.powerSensor == null) {
                this.connectionHandler.obtainMessage(ConnectionHandler.WHAT_INCOMING_DATA).sendToTarget();
            }
        }
        // Positive speed ends the reset state, which re-enables distance counting and restores
        // secondsWhenReset in the elapsed time.
        if (value > 0.0) {
            this.hasBeenReset = false;
        }
        this.currentSpeed = value;
        if (value != 0.0) {
            this.lastNonNullSpeedTimestamp = System.currentTimeMillis();
        }
        // Zero speed also forces power to zero.
        this.checkPowerOnSpeedChanged();
        this.collectorHandler.removeMessages(CollectorHandler.WHAT_ERASE_SPEED_AND_CADENCE);
        this.collectorHandler.removeMessages(CollectorHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE);

        long em = INTERVAL_ERASE_SPEED_AND_CADENCE;
        long wdcsc = INTERVAL_WATCHDOG_SPEED_AND_CADENCE;

        // Longer Bluetooth delays are chosen from the trainer type.
        if (parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH
                || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
            em = INTERVAL_ERASE_SPEED_AND_CADENCE_BTLE;
            wdcsc = INTERVAL_WATCHDOG_SPEED_AND_CADENCE_BTLE;
        }

        this.collectorHandler.sendMessageDelayed(this.collectorHandler.obtainMessage(CollectorHandler.WHAT_ERASE_SPEED_AND_CADENCE),
                em);

        this.collectorHandler.sendMessageDelayed(this.collectorHandler.obtainMessage(CollectorHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE),
                wdcsc);
    }


    @Override
    public void onPowerChanged(int currentPower, Sensor sensor) {
        PowerSensor powerSensor = this.powerSensor;
        if (powerSensor != null && !powerSensor.equals(sensor)) {
            return;
        }
        this.currentPower = currentPower;
        PowerSensor powerSensor1 = this.powerSensor;
        // Identity comparison: the offset bookkeeping and incoming-data report run only for the
        // configured power sensor's own readings.
        if (powerSensor1 != null && sensor == powerSensor1) {
            // When the sensor's offset state differs from the last one seen, its offset flag and
            // value are written into Parameters and saved for the user.
            if (this.hasPowerOffset != powerSensor1.hasOffset()) {
                Parameters parameters = this.parameters;
                if (parameters != null && this.user != null) {
                    parameters.setHasPowerOffset(this.powerSensor.hasOffset());
                    this.parameters.setPowerOffset(this.powerSensor.getOffset());
                    ParametersHelper.getInstance(this.context).updateParameters(this.parameters, this.user.getId());
                }
            }
            this.hasPowerOffset = this.powerSensor.hasOffset();
            this.mustRequestPowerOffset = this.powerSensor.requestOffset();
            // Power from the dedicated sensor reports incoming data, except during a reset.
            if (!this.hasBeenReset) {
                this.connectionHandler.obtainMessage(ConnectionHandler.WHAT_INCOMING_DATA).sendToTarget();
            }
        }
        // Any accepted power reading pushes back the erase deadline; power has no watchdog, so a
        // silent power sensor never triggers a reset.
        this.collectorHandler.removeMessages(CollectorHandler.WHAT_ERASE_POWER);
        Message message = this.collectorHandler.obtainMessage(CollectorHandler.WHAT_ERASE_POWER);

        Parameters parameters = this.parameters;

        long em = INTERVAL_ERASE_POWER;
        if (parameters != null
                && (parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH
                || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER)) {
            em = INTERVAL_ERASE_POWER_BTLE;
        }

        this.collectorHandler.sendMessageDelayed(message, em);
    }

    @Override
    public void onPowerSentChanged(byte[] value) {
        this.powerSentPacket = value;
    }

    @Override
    public boolean isPaused() {
        return this.paused;
    }

    private void legacyOnCreate() {
        // ConnectionHandler runs on the main looper, so connects, disconnects, listener
        // notifications and reset() happen on the main thread.
        this.connectionHandler = new ConnectionHandler(this, this.context.getMainLooper());
        HandlerThread handlerThread = new HandlerThread("Collector");
        this.collector = handlerThread;
        handlerThread.start();
        this.collectorHandler = new CollectorHandler(this, this.collector.getLooper());
        // Daemon timer, so it does not keep the process alive.
        this.timer = new Timer("CollectorTimer", true);
        this.setupSensors();
    }

    @Override
    public void enableDebugMode() {
    }

    private boolean mustApplyPowerReduce(double speed) {
        // Looks the trainer up in the database each time; with no trainer found, no reduction
        // applies.
        Trainer trainer = this.getTrainer();
        return trainer != null && trainer.hasHighPowerReduce() && speed < HIGH_POWER_REDUCE_SPEED_THRESHOLD;
    }

    /**
     * Below the threshold the factor falls linearly with speed and is clamped at 0. Example: speed
     * 8 gives 0.7, speed 3 gives -0.05 clamped to 0, speed 10 or more gives 1.0.
     */
    private double calculateScaleFactor(double speed) {
        double scaleFactor = 1.0;
        if (mustApplyPowerReduce(speed)) {
            scaleFactor = (speed * 0.15) - 0.5;
        }
        log("Calcolato fattore di scala HPR: " + scaleFactor);
        return Math.max(0.0, scaleFactor);
    }

    private void reset() {
        // Called on the main thread, from triggerReset's posted runnable or a WHAT_RESET message.
        this.log("Ricevuta richiesta di reset delle connessioni");
        // Pause distance is folded into the carried value and its total cleared. Example:
        // currentDistance 350 with 50 paused carries 300.
        this.distanceWhenReset = this.currentDistance - this.totalDistanceWhenPaused;
        this.currentDistance = this.distanceWhenReset;
        this.totalDistanceWhenPaused = 0;
        // Seconds reached so far are kept and added back once hasBeenReset clears in the timer
        // task.
        this.secondsWhenReset = this.currentSeconds;
        this.hasBeenReset = true;
        this.explicitDisconnect = false;
        // Watchdogs are cleared so they cannot start a second reset, while pending erase messages
        // still run and zero stale values.
        this.collectorHandler.removeMessages(CollectorHandler.WHAT_WATCHDOG_HEART_RATE);
        this.collectorHandler.removeMessages(CollectorHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE);
        this.disconnectFromSensors();
        // Clearing these makes the next speed redo the staggered connects and the next accepted
        // distance set a new offset and clock.
        this.firstSpeedReceived = false;
        this.firstDistanceReceived = false;
        this.distanceOffset = 0.0;
        Message message = this.connectionHandler.obtainMessage(ConnectionHandler.WHAT_CONNECT_SPEED_AND_CADENCE);
        this.connectionHandler.sendMessageDelayed(message, INTERVAL_RECONNECT_UPON_RESET);

        // If no speed arrives within INTERVAL_RESET, this message resets again, repeating until
        // speed comes back or abortConnection/stopTraining removes it.
        Message message1 = this.connectionHandler.obtainMessage(ConnectionHandler.WHAT_RESET);
        this.connectionHandler.sendMessageDelayed(message1, INTERVAL_RESET);
    }

    private void setupSensors() {
        log("Running setupSensors()");
        long userId = this.user.getId();
        // Both factories are built up front; each sensor slot picks one from its configured type.
        SensorFactory antSensorFactory = new AntSensorFactory(userId, this.context);
        SensorFactory bluetoothSensorFactory = new BluetoothSensorFactory(userId, this.context);
        Parameters parameters = this.parameters;
        // Without Parameters no sensor is created, and later calls that use the sensors have
        // nothing to act on.
        if (parameters == null) {
            return;
        }
        if (parameters.getBeltSensorType() == Constants.SensorType.ANT) {
            this.heartRateSensor = antSensorFactory.createHeartRateSensor();
        } else {
            this.heartRateSensor = bluetoothSensorFactory.createHeartRateSensor();
        }
        int trainerSensorType = this.parameters.getTrainerSensorType();
        // Any trainer type other than ANT and ANT_FE uses the Bluetooth factory.
        if (trainerSensorType != Constants.SensorType.ANT && trainerSensorType != Constants.SensorType.ANT_FE) {
            this.speedAndCadenceSensor = bluetoothSensorFactory.createSpeedAndCadenceSensor(trainingType);
        } else {
            this.speedAndCadenceSensor = antSensorFactory.createSpeedAndCadenceSensor(trainingType);
        }
        if (this.parameters.getPowerSensorType() == Constants.SensorType.ANT) {
            this.powerSensor = antSensorFactory.createPowerSensor();
        } else {
            // A non-ANT power sensor is created only when the trainer is known and lacks an
            // integrated ergometer; otherwise powerSensor stays null and power comes from the
            // trainer.
            Trainer trainer = this.getTrainer();
            if (trainer != null && !Trainer.hasIntegratedErgometer(trainer.getCode())) {
                this.powerSensor = bluetoothSensorFactory.createPowerSensor();
            }
        }
        // True by default, so with no power sensor there is never an offset to persist or request.
        this.hasPowerOffset = true;
        PowerSensor powerSensor = this.powerSensor;
        if (powerSensor != null) {
            this.hasPowerOffset = powerSensor.hasOffset();
            this.mustRequestPowerOffset = this.powerSensor.requestOffset();
        }
        if (this.parameters.getCadenceSensorType() == Constants.SensorType.ANT) {
            this.cadenceSensor = antSensorFactory.createCadenceSensor();
        } else if (this.parameters.getCadenceAddress() != null
                && !this.parameters.getCadenceAddress().equals(this.parameters.getTrainerAddress())) {
            this.cadenceSensor = bluetoothSensorFactory.createCadenceSensor();
        }
        this.setupLog();
    }

    private Trainer getTrainer() {
        return TrainerHelper.getInstance(this.context).getTrainer(this.user.getTrainerId());
    }

    private void setupLog() {
        // Log listeners are attached at creation, while data listeners are attached only on
        // connect and removed on disconnect.
        HeartRateSensor heartRateSensor = this.heartRateSensor;
        if (heartRateSensor != null) {
            heartRateSensor.setLogListener(this);
        }
        SpeedAndCadenceSensor speedAndCadenceSensor = this.speedAndCadenceSensor;
        if (speedAndCadenceSensor != null) {
            speedAndCadenceSensor.setLogListener(this);
        }
        CadenceSensor cadenceSensor = this.cadenceSensor;
        if (cadenceSensor != null) {
            cadenceSensor.setLogListener(this);
        }
        PowerSensor powerSensor = this.powerSensor;
        if (powerSensor != null) {
            powerSensor.setLogListener(this);
        }
    }

    private void connectHeartRate() {
        // Data listener is attached before connect so no early reading is lost; these connect
        // methods run from ConnectionHandler messages.
        HeartRateSensor heartRateSensor = this.heartRateSensor;
        if (heartRateSensor != null) {
            heartRateSensor.setSensorListener(this);
            this.heartRateSensor.connect();
        }
    }

    private void connectSpeedAndCadence() {
        SpeedAndCadenceSensor speedAndCadenceSensor = this.speedAndCadenceSensor;
        if (speedAndCadenceSensor != null) {
            speedAndCadenceSensor.setSensorListener(this);
            this.speedAndCadenceSensor.connect();
        }
    }

    private void connectPower() {
        PowerSensor powerSensor = this.powerSensor;
        if (powerSensor != null) {
            powerSensor.setSensorListener(this);
            this.powerSensor.connect();
        }
    }

    private void connectCadence() {
        CadenceSensor cadenceSensor = this.cadenceSensor;
        if (cadenceSensor != null) {
            cadenceSensor.setSensorListener(this);
            this.cadenceSensor.connect();
        }
    }

    private void disconnectFromSensorsDelayed() {
        // Pending staggered connects are removed first so no sensor reconnects during the delay
        // before WHAT_DELAYED_DISCONNECT runs.
        Handler handler = this.connectionHandler;
        if (handler != null) {
            handler.removeMessages(ConnectionHandler.WHAT_CONNECT_SPEED_AND_CADENCE);
            this.connectionHandler.removeMessages(ConnectionHandler.WHAT_CONNECT_HEART_RATE);
            this.connectionHandler.removeMessages(ConnectionHandler.WHAT_CONNECT_POWER);
            this.connectionHandler.removeMessages(ConnectionHandler.WHAT_CONNECT_CADENCE);
            Message message = this.connectionHandler.obtainMessage(ConnectionHandler.WHAT_DELAYED_DISCONNECT);
            this.connectionHandler.sendMessageDelayed(message, INTERVAL_DELAYED_DISCONNECT);
        }
    }

    /**
     * Runs on the timer thread every tick while not paused.
     */
    private void notifyData() {
        if (this.listener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(Driver.Keys.CADENCE, this.currentCadence);
            // Reported distance excludes distance ridden while paused.
            bundle.putDouble(Driver.Keys.DISTANCE, this.currentDistance - this.totalDistanceWhenPaused);
            bundle.putInt(Driver.Keys.HEART_RATE, this.currentHeartRate);
            bundle.putDouble(Driver.Keys.SPEED, this.currentSpeed);
            bundle.putBoolean(Driver.Keys.IS_CADENCE_CALCULATED, mustHideCadence);
            bundle.putLong(Driver.Keys.CURRENT_TIME, System.currentTimeMillis());
            // Power is included only when the trainer reports it or a power sensor exists;
            // otherwise the key is absent from the sample.
            if (this.speedAndCadenceSensor.containsPower() || this.powerSensor != null) {
                bundle.putInt(Driver.Keys.POWER, this.currentPower);
            }
            bundle.putByteArray(Driver.Keys.POWER_SENT_PACKET, this.powerSentPacket);
            bundle.putInt(Driver.Keys.SECONDS, this.currentSeconds);
            this.listener.onSampleCollected(bundle);
        }
    }

    private void disconnectFromSensors() {
        // Removing queued connects first keeps a staggered connect from reopening a sensor right
        // after this disconnect.
        this.connectionHandler.removeMessages(ConnectionHandler.WHAT_CONNECT_SPEED_AND_CADENCE);
        this.connectionHandler.removeMessages(ConnectionHandler.WHAT_CONNECT_HEART_RATE);
        this.connectionHandler.removeMessages(ConnectionHandler.WHAT_CONNECT_POWER);
        this.connectionHandler.removeMessages(ConnectionHandler.WHAT_CONNECT_CADENCE);
        HeartRateSensor heartRateSensor = this.heartRateSensor;
        if (heartRateSensor != null) {
            // Detaching the data listener after disconnecting stops later readings from reaching
            // this component.
            heartRateSensor.disconnect();
            this.heartRateSensor.setSensorListener(null);
        }
        SpeedAndCadenceSensor speedAndCadenceSensor = this.speedAndCadenceSensor;
        if (speedAndCadenceSensor != null) {
            speedAndCadenceSensor.disconnect();
            this.speedAndCadenceSensor.setSensorListener(null);
        }
        PowerSensor powerSensor = this.powerSensor;
        if (powerSensor != null) {
            powerSensor.disconnect();
            this.powerSensor.setSensorListener(null);
        }
        CadenceSensor cadenceSensor = this.cadenceSensor;
        if (cadenceSensor != null) {
            cadenceSensor.disconnect();
            this.cadenceSensor.setSensorListener(null);
        }
    }

    private void checkPowerOnSpeedChanged() {
        // Shared by onSpeedChanged and the speed erase message, so stopped wheels always report
        // zero power.
        if (this.currentSpeed == 0.0) {
            this.currentPower = 0;
        }
    }

    @Override
    public void onDisconnected(Sensor sensor) {
        // Nothing to be done here
    }


    /**
     * Runs on the Collector thread; the weak reference keeps queued messages from holding the
     * component in memory.
     */
    private static class CollectorHandler extends Handler {
        public static final int WHAT_ERASE_HEART_RATE = 1;
        public static final int WHAT_ERASE_POWER = 3;
        public static final int WHAT_ERASE_SPEED_AND_CADENCE = 2;
        public static final int WHAT_WATCHDOG_HEART_RATE = 4;
        public static final int WHAT_WATCHDOG_SPEED_AND_CADENCE = 5;

        private final WeakReference<SensorDriverComponent> reference;


        CollectorHandler(SensorDriverComponent component, Looper looper) {
            super(looper);
            reference = new WeakReference<>(component);
        }

        /**
         * Posts to the main looper and checks the flags when the post runs, so an explicit
         * disconnect or a reset already under way between timeout and execution suppresses the
         * reset.
         */
        private void triggerReset() {
            final SensorDriverComponent outer = reference.get();
            if (outer != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!outer.hasBeenReset && !outer.explicitDisconnect) {
                            outer.log("Invocazione di reset() a seguito di una disconnessione involontaria");
                            outer.reset();
                        }
                    }
                });
            }
        }

        @Override
        public void handleMessage(Message message) {
            SensorDriverComponent outer = reference.get();
            if (outer == null)
                return;

            switch (message.what) {
                // Erase messages zero only the stale values; connections are left alone.
                case WHAT_ERASE_HEART_RATE:
                    outer.log("Azzero HR");
                    outer.currentHeartRate = 0;
                    break;
                case WHAT_ERASE_SPEED_AND_CADENCE:
                    outer.log("Azzero CSC");
                    // Speed and cadence are zeroed together because both come from the
                    // speed-and-cadence stream, and power follows through
                    // checkPowerOnSpeedChanged.
                    outer.currentCadence = 0;
                    outer.currentSpeed = 0.0;
                    outer.checkPowerOnSpeedChanged();
                    break;
                case WHAT_ERASE_POWER:
                    outer.log("Azzero potenza");
                    outer.currentPower = 0;
                    break;
                // Watchdogs exist only for heart rate and speed-and-cadence.
                case WHAT_WATCHDOG_HEART_RATE:
                    outer.log("Watchdog HR: reset");
                    triggerReset();
                    break;
                case WHAT_WATCHDOG_SPEED_AND_CADENCE:
                    outer.log("Watchdog CSC: reset");
                    triggerReset();
                    break;
            }
        }
    }


    /**
     * Runs on the main looper and holds the component weakly, like CollectorHandler.
     */
    private static class ConnectionHandler extends Handler {
        public static final int WHAT_CONNECT_CADENCE = 5;
        public static final int WHAT_CONNECT_HEART_RATE = 0;
        public static final int WHAT_CONNECT_POWER = 7;
        public static final int WHAT_CONNECT_SPEED_AND_CADENCE = 1;
        public static final int WHAT_DELAYED_DISCONNECT = 6;
        public static final int WHAT_INCOMING_DATA = 2;
        public static final int WHAT_NO_INCOMING_DATA = 3;
        public static final int WHAT_RESET = 4;

        private final WeakReference<SensorDriverComponent> reference;


        ConnectionHandler(SensorDriverComponent component, Looper looper) {
            super(looper);
            reference = new WeakReference<>(component);
        }

        @Override
        public void handleMessage(Message message) {
            SensorDriverComponent outer = reference.get();
            if (outer == null) {
                return;
            }

            switch (message.what) {
                case WHAT_DELAYED_DISCONNECT:
                    outer.disconnectFromSensors();
                    break;
                case WHAT_CONNECT_HEART_RATE:
                    outer.connectHeartRate();
                    break;
                case WHAT_CONNECT_SPEED_AND_CADENCE:
                    outer.connectSpeedAndCadence();
                    break;
                case WHAT_CONNECT_POWER:
                    outer.connectPower();
                    break;
                case WHAT_CONNECT_CADENCE:
                    outer.connectCadence();
                    break;
                // Notifies at most once per startConnection, since the flag stays true until
                // startConnection or onIncomingDataNotificationFailed clears it.
                case WHAT_INCOMING_DATA:
                    if (outer.listener != null && !outer.notifiedIncomingData) {
                        outer.notifiedIncomingData = true;
                        outer.listener.onIncomingData(true);
                    }
                    break;
                // Acts only if no incoming-data notice came within INTERVAL_NO_INCOMING_DATA:
                // reports failure and disconnects every sensor.
                case WHAT_NO_INCOMING_DATA:
                    if (outer.listener != null && !outer.notifiedIncomingData) {
                        outer.notifiedIncomingData = true;
                        outer.listener.onIncomingData(false);
                        outer.disconnectFromSensors();
                    }
                    break;
                case WHAT_RESET:
                    // A reset that has already brought speed back ends the retry loop; otherwise
                    // reset() runs again and schedules the next check.
                    if (!outer.firstSpeedReceived) {
                        outer.reset();
                        break;
                    }
                    break;
            }
        }
    }
}

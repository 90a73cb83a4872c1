/*
 * Runs a pedaling analysis session as a retained fragment. It loads the current user's parameters
 * and trainer, builds a trainer sensor and a heart-rate sensor from the ANT or Bluetooth
 * factories, and turns incoming pedaling pages into sample Bundles for the delegate. Connects,
 * watchdogs and resets are driven by messages on a main-looper handler, while a daemon Timer ticks
 * once a second to report elapsed time and push the resistance level to the trainer. Each page
 * re-arms a watchdog, and if pages or heart-rate readings stop, reset() disconnects and
 * reconnects. Samples flow once startConnection() has connected the sensors; start() only drives
 * the tick timer.
 */
package com.torritix.myetraining.driver.pedaling;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.HeartRateSensor;
import com.torritix.myetraining.sensor.PedalingAnalyzable;
import com.torritix.myetraining.sensor.PedalingAnalyzableSensor;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.SpeedAndCadenceSensor;
import com.torritix.myetraining.sensor.ant.AntSensorFactory;
import com.torritix.myetraining.sensor.bluetooth.BluetoothSensorFactory;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PedalingAnalysisManagerFragment extends Fragment implements PedalingAnalysisManager,
        PedalingAnalyzable.PedalingAnalysisListener, Sensor.LogListener {

    /**
     * Time allowed after startConnection() for the first data before the attempt is given up.
     */
    private static final long INTERVAL_NO_INCOMING_DATA = 45L * 1000L;
    private static final long INTERVAL_RECONNECT_UPON_RESET = 1000L;
    /**
     * Delay after a reset before the WHAT_RESET message is handled.
     */
    private static final long INTERVAL_RESET = 10L * 1000L;
    private static final long INTERVAL_TICK = 1000L;
    /**
     * Heart-rate watchdog windows are 6 s for non-Bluetooth belts and 15 s for Bluetooth belts; a
     * gap longer than this triggers reset().
     */
    private static final long INTERVAL_WATCHDOG_HR = 6L * 1000L;
    private static final long INTERVAL_WATCHDOG_HR_BLE = 15L * 1000L;
    /**
     * Both trainer watchdog values are 20 s, so the Bluetooth branch in the page handlers does not
     * change the delay.
     */
    private static final long INTERVAL_WATCHDOG_SPEED_AND_CADENCE = 20L * 1000L;
    private static final long INTERVAL_WATCHDOG_SPEED_AND_CADENCE_BLE = 20L * 1000L;

    /**
     * 15 × 100 = 1500 ms between stop() and the disconnect it schedules.
     */
    private static final long INTERVAL_DELAYED_DISCONNECT = 15L * 100L;

    /**
     * Speeds below this value get the reduced scale factor when the trainer has high power reduce.
     */
    private static final double HIGH_POWER_REDUCE_SPEED_THRESHOLD = 10.0;

    /**
     * Static, so page processing is serialized across every instance of this fragment, not just
     * within one.
     */
    private static final Object sGlobalLock = new Object();

    public static PedalingAnalysisManagerFragment newInstance() {
        return new PedalingAnalysisManagerFragment();
    }

    private Delegate delegate;
    /**
     * Starts true, so isWaitingForData() is false until connectSpeedAndCadence() clears it. It is
     * set back to true on first data, on the timeout, or on an abort.
     */
    private boolean notifiedIncomingData = true;
    private Parameters parameters;
    private boolean paused;
    private PedalingAnalyzableSensor pedalingAnalyzable;
    private HeartRateSensor heartRateSensor;
    private User user;
    private Trainer trainer;
    private int seconds;
    private Timer timer;
    private double avgPower;
    private int maxPower;
    private int minPower;
    private double uniformity;
    private double currentSpeed;
    private int currentCadence;
    private int[] currentPowers;
    private int currentHr;
    private int currentLevel;
    /**
     * Counts pages since the last stop(); reset() does not clear it.
     */
    private int numPages;
    /**
     * Cleared on each speed-and-cadence connect so that the first page afterwards schedules the
     * heart-rate connect.
     */
    private boolean firstSpeedReceived;
    private boolean stopped;
    /**
     * True from reset() until the next page arrives. While it is set, watchdog and WHAT_RESET
     * messages do not call reset().
     */
    private boolean hasBeenReset;

    /**
     * Bound to the main looper, so every message and runnable handled here runs on the main
     * thread, whichever thread sent it.
     */
    private final Handler handler = new ConnectionHandler(PedalingAnalysisManagerFragment.this, Looper.getMainLooper());
    private DebugTask debug = new DebugTask(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logging.verbose("PedalingAnalysisManagerFragment: onCreate()");
        // Retained across configuration changes. setup() runs once per instance, also when
        // restored from saved state.
        setRetainInstance(true);

        // setup() calls getContext(), which relies on onAttach() having run before onCreate().
        if (parameters == null) {
            setup();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the delegate only if it implements Delegate; otherwise delegate stays
        // null and the guarded callbacks are skipped.
        if (context instanceof Delegate) {
            delegate = (Delegate) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logging.debug("PedalingAnalysisManagerFragment -- onActivityCreated");
    }

    @Override
    public void onDetach() {
        // Once cleared, the null-checked callbacks do nothing until a new host attaches.
        delegate = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Cancels ticking and disconnects at once, without the brake reset and delay that stop()
        // uses.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        disconnectFromSensors();
        Logging.debug("PedalingAnalysisManagerFragment -- onDestroy");
        super.onDestroy();
    }

    @Override
    public void start() {

        // Restarts the elapsed-time count from zero. Any previous timer is cancelled first so that
        // two timers never tick together.
        paused = false;
        stopped = false;
        seconds = 0;

        try {

            if (timer != null) {
                timer.cancel();
                timer.purge();
            }

            // A daemon timer, so it does not keep the process alive. The first tick fires with no
            // delay, so the delegate receives 1 right after start().
            timer = new Timer("PedalingAnalysisManagerTimer", true);
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    // While paused the whole tick is skipped, so seconds stops advancing and no
                    // level is sent.
                    if (!paused) {
                        onTick();
                    }
                }
            }, 0, INTERVAL_TICK);

            onLog("Sensor data collection started", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isWaitingForData() {
        // True only between connectSpeedAndCadence() and the first data, the no-data timeout, or
        // an abort.
        return !notifiedIncomingData;
    }

    @Override
    public void stop() {

        // Watchdogs and the pending reset are cancelled first. Pages handled after stopped is set
        // do not re-arm them, so nothing reconnects during the delayed disconnect.
        handler.removeMessages(ConnectionHandler.WHAT_WATCHDOG_HR);
        handler.removeMessages(ConnectionHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE);
        handler.removeMessages(ConnectionHandler.WHAT_RESET);

        stopped = true;

        // Restarts the page counter so that the next session's INDEX values begin at 0.
        numPages = 0;

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        // resetBrake() exists only on SpeedAndCadenceSensor; other trainer sensors skip this step.
        if (pedalingAnalyzable != null && pedalingAnalyzable instanceof SpeedAndCadenceSensor) {
            ((SpeedAndCadenceSensor) pedalingAnalyzable).resetBrake();
        }

        // The disconnect runs 1.5 s later on the main thread, after resetBrake() has been called.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disconnectFromSensors();
            }
        }, INTERVAL_DELAYED_DISCONNECT);
    }

    @Override
    public void pause() {
        // Here paused only suppresses ticks and samples; pages still update the stored values and
        // re-arm the watchdog. The sensor receives its own pause().
        paused = true;

        if (pedalingAnalyzable != null)
            pedalingAnalyzable.pause();
    }

    @Override
    public void resume() {
        paused = false;

        if (pedalingAnalyzable != null)
            pedalingAnalyzable.resume();
    }

    @Override
    public void startConnection() {
        // The connect is posted rather than called directly, so connectSpeedAndCadence() always
        // runs on the main thread.
        Message connectMessage = handler.obtainMessage(ConnectionHandler.WHAT_CONNECT_SPEED_AND_CADENCE);
        handler.sendMessage(connectMessage);

        if (delegate != null) {
            delegate.onConnectionStarted();
        }

        // Arms the 45 s timeout; onPedalingIncomingData() cancels it when the first data arrives.
        Message noIncomingDataMessage = handler.obtainMessage(ConnectionHandler.WHAT_NO_INCOMING_DATA);
        handler.sendMessageDelayed(noIncomingDataMessage, INTERVAL_NO_INCOMING_DATA);
    }

    @Override
    public void abortConnection() {
        // Reaches the same end state as the timeout handler: sensors disconnected, the delegate
        // told that no data came, and isWaitingForData() false. The pending reset is also dropped.
        disconnectFromSensors();
        handler.removeMessages(ConnectionHandler.WHAT_NO_INCOMING_DATA);
        handler.removeMessages(ConnectionHandler.WHAT_RESET);

        delegate.onIncomingData(false);
        notifiedIncomingData = true;

        onLog("Connection aborted", "");
    }

    @Override
    public void onPedalingIncomingData() {

        // Acts only on the first call after a connect; later calls find the flag already set and
        // do nothing.
        if (!notifiedIncomingData) {
            handler.removeMessages(ConnectionHandler.WHAT_NO_INCOMING_DATA);

            if (delegate != null) {
                delegate.onIncomingData(true);
            }

            notifiedIncomingData = true;
        }
    }

    @Override
    public void onPedalingAnalyisPageReceived(Bundle data) {
        synchronized (sGlobalLock) {
            // Pages that arrive after stop() are dropped and do not re-arm the watchdog.
            if (stopped) {
                return;
            }

            // The heart-rate sensor is connected 100 ms after the first page of a connection,
            // including the first page after a reset.
            if (!firstSpeedReceived) {
                firstSpeedReceived = true;
                handler.sendMessageDelayed(handler.obtainMessage(ConnectionHandler.WHAT_CONNECT_HEART_RATE), 100L);
            }

            // A page shows that the connection works, so watchdogs may trigger resets again from
            // here on.
            hasBeenReset = false;

            // Stored as currentSpeed, which also feeds the scale factor on every tick.
            double distance = data.getDouble(PedalingAnalyzable.Keys.SPEED);

            Logging.verbose("PedalingAnalysisManagerFragment, numPages = " + this.numPages + " in onPedalingAnalyisPageReceived");

            currentSpeed = distance;
            currentCadence = data.getInt(PedalingAnalyzable.Keys.CADENCE);
            currentPowers = data.getIntArray(PedalingAnalyzable.Keys.POWERS);

            // When the page has no power array, currentPowers becomes null but the previous max,
            // min, average and uniformity are sent again.
            if (currentPowers != null) {
                // maxPower is seeded with the first non-negative entry so that min and max start
                // from a real reading. Negative entries are skipped throughout, and if there are
                // none, max and min stay 0.
                maxPower = 0;
                for (int i = 0; i < currentPowers.length; i++) {
                    if (currentPowers[i] >= 0) {
                        maxPower = currentPowers[i];
                        break;
                    }
                }

                minPower = maxPower;
                double sum = 0;
                int positive = 0;

                // Example: {-1, 100, 50, 150} seeds 100, then sums 300 over 3 entries, giving max
                // 150, min 50 and average 100.
                for (int i = 0, length = currentPowers.length; i < length; i++) {
                    if (currentPowers[i] >= 0) {
                        sum += currentPowers[i];
                        maxPower = Math.max(maxPower, currentPowers[i]);
                        minPower = Math.min(minPower, currentPowers[i]);
                        positive++;
                    }
                }

                // Uniformity is the average as a percentage of the max, so 100 / 150 × 100 ≈ 66.7
                // in the example above. With no valid entries or a zero max, both values are set
                // to 0 and no division happens.
                if (positive != 0 && maxPower != 0) {
                    avgPower = sum / positive;
                    uniformity = (avgPower / maxPower) * 100.0f;
                } else {
                    avgPower = 0;
                    uniformity = 0;
                }
            }

            // The sample is sent before numPages is incremented, so its INDEX is the count of
            // earlier pages; the first page of a session has index 0.
            notifyData();
            numPages++;
            // Each page re-arms the trainer watchdog. If no page or null page follows within 20 s,
            // reset() reconnects.
            handler.removeMessages(ConnectionHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE);
            int sensorType = parameters.getTrainerSensorType();
            long watchdogInterval = INTERVAL_WATCHDOG_SPEED_AND_CADENCE;

            if (sensorType == Constants.SensorType.BLUETOOTH ||
                    sensorType == Constants.SensorType.BTLE_TRAINER) {
                watchdogInterval = INTERVAL_WATCHDOG_SPEED_AND_CADENCE_BLE;
            }

            if (!stopped) {
                handler.sendMessageDelayed(handler.obtainMessage(ConnectionHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE), watchdogInterval);
            }
        }
    }

    @Override
    public void onPedalingAnalysisNullReceived() {
        // A null page still counts as a sign of life: it re-arms the watchdog without changing the
        // stored values or sending a sample.
        handler.removeMessages(ConnectionHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE);
        long watchdogInterval = INTERVAL_WATCHDOG_SPEED_AND_CADENCE;
        int sensorType = parameters.getTrainerSensorType();

        if (sensorType == Constants.SensorType.BLUETOOTH ||
                sensorType == Constants.SensorType.BTLE_TRAINER) {
            watchdogInterval = INTERVAL_WATCHDOG_SPEED_AND_CADENCE_BLE;
        }

        if (!stopped) {
            handler.sendMessageDelayed(handler.obtainMessage(ConnectionHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE), watchdogInterval);
        }
    }

    @Override
    public void onHeartRateChanged(int bpm, Sensor sensorReference) {

        // Readings from any sensor other than the configured belt are ignored.
        if (heartRateSensor != null && !heartRateSensor.equals(sensorReference)) {
            return;
        }

        // Stored only; the value goes out with the next page's sample rather than on its own.
        currentHr = bpm;

        handler.removeMessages(ConnectionHandler.WHAT_WATCHDOG_HR);

        if (!stopped) {
            // Only a Bluetooth belt gets the longer 15 s window; every other belt type uses 6 s.
            long watchdogInterval = parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH
                    ? INTERVAL_WATCHDOG_HR_BLE : INTERVAL_WATCHDOG_HR;
            handler.sendMessageDelayed(handler.obtainMessage(ConnectionHandler.WHAT_WATCHDOG_HR), watchdogInterval);
        }
    }

    @Override
    public void onCadenceChanged(int rpm, Sensor sensorReference) {

    }

    @Override
    public void onSpeedChanged(double accumulatedDistance, Sensor sensorReference) {

    }

    @Override
    public void onPowerChanged(int watt, Sensor sensorReference) {

    }

    @Override
    public void onDistanceChanged(double accumulatedDistance, Sensor sensorReference) {

    }

    @Override
    public void onPowerSentChanged(byte[] data) {

    }

    private boolean isInDebugMode() {
        return false;
    }

    @Override
    public void onDisconnected(Sensor sensorReference) {

    }

    @Override
    public void onLog(String log, String errorLog) {
        if (delegate != null) {
            delegate.onLog(log, errorLog);
        }
    }

    private void setup() {
        Context context = getContext();
        // The user id defaults to 0 when unset. Parameters must be loaded before setupSensors(),
        // which reads the sensor types from them.
        long currentUserId = PreferenceManager.getDefaultSharedPreferences(context).getLong(Constants.SharedPreferences.USER_ID, 0);
        user = UserHelper.getInstance(context).getUser(currentUserId);
        parameters = ParametersHelper.getInstance(context).getParameters(currentUserId);

        long trainerId = 0;

        // Without a user, the trainer is looked up with id 0.
        if (user != null) {
            trainerId = user.getTrainerId();
        }

        trainer = TrainerHelper.getInstance(context).getTrainer(trainerId);
        setupSensors();
    }

    private void setupSensors() {

        long userId = 0;

        if (user != null) {
            userId = user.getId();
        }

        int trainerSensorType = parameters.getTrainerSensorType();
        int beltSensorType = parameters.getBeltSensorType();
        Context context = getContext();

        // ANT and ANT_FE trainers use the ANT factory; every other trainer type goes to the
        // Bluetooth factory.
        if (trainerSensorType == Constants.SensorType.ANT
                || trainerSensorType == Constants.SensorType.ANT_FE) {

            pedalingAnalyzable = new AntSensorFactory(userId, context).createPedalingAnalyzableSensor();

        } else {

            pedalingAnalyzable = new BluetoothSensorFactory(userId, context).createPedalingAnalyzableSensor();
        }

        // For belts, only ANT selects the ANT factory.
        if (beltSensorType == Constants.SensorType.ANT) {
            heartRateSensor = new AntSensorFactory(userId, context).createHeartRateSensor();
        } else {
            heartRateSensor = new BluetoothSensorFactory(userId, context).createHeartRateSensor();
        }

        if (pedalingAnalyzable != null) {
            pedalingAnalyzable.setPedalingAnalysisMode(true);

            // High-frequency analysis sets the frequency to 1; otherwise setFrequency() is not
            // called.
            if (parameters.isPedalingHfAnalysis()) {
                pedalingAnalyzable.setFrequency(1);
            }

            pedalingAnalyzable.setLogListener(this);
        }

        if (heartRateSensor != null) {
            heartRateSensor.setLogListener(this);
        }
    }

    private void connectSpeedAndCadence() {
        onLog("PedalingAnalysisManagerFragment#connectSpeedAndCadence()", "");
        // Marks the session as waiting for data and re-enables the heart-rate connect on the first
        // page.
        notifiedIncomingData = false;
        firstSpeedReceived = false;

        if (!isInDebugMode()) {
            if (pedalingAnalyzable != null) {
                // The listener is set before connect() so that callbacks fired during the connect
                // reach this fragment.
                pedalingAnalyzable.setSensorListener(this);
                pedalingAnalyzable.connect();
            }
        } else {
            debug.start();
        }
    }

    private void connectHr() {
        if (!isInDebugMode()) {
            if (heartRateSensor != null) {
                heartRateSensor.setSensorListener(this);
                heartRateSensor.connect();
            }
        }
    }

    private void disconnectFromSensors() {

        // Pending connects and watchdogs are removed first so that a queued message cannot
        // reconnect a sensor right after it is disconnected. The no-data timeout and WHAT_RESET
        // stay queued.
        handler.removeMessages(ConnectionHandler.WHAT_CONNECT_SPEED_AND_CADENCE);
        handler.removeMessages(ConnectionHandler.WHAT_CONNECT_HEART_RATE);
        handler.removeMessages(ConnectionHandler.WHAT_WATCHDOG_HR);
        handler.removeMessages(ConnectionHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE);

        if (!isInDebugMode()) {
            if (pedalingAnalyzable != null) {
                pedalingAnalyzable.disconnect();
                pedalingAnalyzable.setSensorListener(null);
            }

            if (heartRateSensor != null) {
                heartRateSensor.disconnect();
                heartRateSensor.setSensorListener(null);
            }
        } else {
            debug.stop();
        }

        // Called on every disconnect, including the one inside reset(), so the delegate also
        // receives this during automatic reconnects.
        if (delegate != null) {
            delegate.onAnalysisStopped();
        }
    }

    private void reset() {
        onLog("PedalingAnalysisManagerFragment#reset()", "");
        // Set before disconnecting so that watchdogs firing in the reconnect window are ignored
        // until a page arrives.
        hasBeenReset = true;
        handler.removeMessages(ConnectionHandler.WHAT_CONNECT_SPEED_AND_CADENCE);
        handler.removeMessages(ConnectionHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE);
        disconnectFromSensors();

        // Reconnects after 1 s. The WHAT_RESET message 10 s later calls reset() again only if a
        // page has cleared hasBeenReset by then.
        Message reconnectMessage = handler.obtainMessage(ConnectionHandler.WHAT_CONNECT_SPEED_AND_CADENCE);
        handler.sendMessageDelayed(reconnectMessage, INTERVAL_RECONNECT_UPON_RESET);

        Message resetMessage = handler.obtainMessage(ConnectionHandler.WHAT_RESET);
        handler.sendMessageDelayed(resetMessage, INTERVAL_RESET);
    }

    private boolean mustApplyPowerReduce(double speedInKmh) {
        return trainer != null && trainer.hasHighPowerReduce() && speedInKmh < HIGH_POWER_REDUCE_SPEED_THRESHOLD;
    }

    private double calculateScaleFactor(double speedInKmh) {
        // Below the threshold the factor is 0.15 × speed − 0.5, clamped at 0. Speed 6 gives 0.4,
        // and speed 2 gives −0.2, which becomes 0. At 10 or above, or without high power reduce,
        // the factor is 1.0.
        double factor = mustApplyPowerReduce(speedInKmh) ? 0.15 * speedInKmh - 0.5 : 1.0;
        return Math.max(0.0, factor);
    }

    private void onTick() {
        // Runs on the timer thread. The counter value is captured so that the posted runnable
        // reports this tick's number even if a later tick has already run.
        final int secondValue = ++seconds;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onTick(secondValue);
                }
            }
        });

        // The delegate is read once into a local, since onDetach() can null the field on the main
        // thread while this runs.
        final Delegate currentDelegate = delegate;
        if (currentDelegate != null) {
            // getLevel() is called on the timer thread, and the level is kept for the RESISTANCE
            // entry of later samples.
            currentLevel = currentDelegate.getLevel();
            if (pedalingAnalyzable != null && pedalingAnalyzable instanceof SpeedAndCadenceSensor) {
                // The scale factor, taken from the latest page's speed, is set before the level is
                // sent.
                double scaleFactor = calculateScaleFactor(currentSpeed);
                ((SpeedAndCadenceSensor) pedalingAnalyzable).setScaleFactor(scaleFactor);
                ((SpeedAndCadenceSensor) pedalingAnalyzable).sendLevel(currentLevel);
            }
        }
    }

    private void notifyData() {

        // Paused or stopped sessions produce no samples, even though the values behind them may
        // still change.
        if (paused || stopped) {
            return;
        }

        Bundle analysis = new Bundle();
        analysis.putDouble(Keys.SPEED, currentSpeed);
        analysis.putInt(Keys.CADENCE, currentCadence);
        analysis.putInt(Keys.HR, currentHr);
        analysis.putIntArray(Keys.POWERS, currentPowers);
        analysis.putDouble(Keys.AVG_POWER, avgPower);
        analysis.putInt(Keys.MAX_POWER, maxPower);
        analysis.putInt(Keys.MIN_POWER, minPower);
        analysis.putDouble(Keys.UNIFORMITY, uniformity);
        analysis.putInt(Keys.RESISTANCE, currentLevel);
        analysis.putInt(Keys.INDEX, numPages);
        Logging.verbose("PedalingAnalysisManagerFragment, numPages = " + this.numPages + " in notifyData");
        // Wall-clock milliseconds at which the sample is built.
        analysis.putLong(Keys.TIMESTAMP, System.currentTimeMillis());

        if (delegate != null) {
            delegate.onSampleCollected(analysis);
        }
    }

    /**
     * Dispatches the fragment's control messages on the main looper. It holds the fragment weakly
     * so that queued messages do not keep it alive, and drops messages once the fragment has been
     * collected.
     */
    private static class ConnectionHandler extends Handler {

        public static final int WHAT_NO_INCOMING_DATA = 0;
        public static final int WHAT_CONNECT_SPEED_AND_CADENCE = 1;
        public static final int WHAT_WATCHDOG_SPEED_AND_CADENCE = 2;
        public static final int WHAT_RESET = 3;
        public static final int WHAT_CONNECT_HEART_RATE = 4;
        public static final int WHAT_WATCHDOG_HR = 5;

        private final WeakReference<PedalingAnalysisManagerFragment> reference;

        public ConnectionHandler(PedalingAnalysisManagerFragment fragment, Looper looper) {
            super(looper);
            this.reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            PedalingAnalysisManagerFragment fragment = reference.get();

            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case WHAT_CONNECT_SPEED_AND_CADENCE:
                    fragment.connectSpeedAndCadence();
                    break;

                // 45 s passed with no data: disconnect, tell the delegate, and clear the waiting
                // state.
                case WHAT_NO_INCOMING_DATA:
                    fragment.disconnectFromSensors();

                    if (fragment.delegate != null) {
                        fragment.delegate.onIncomingData(false);
                    }

                    fragment.notifiedIncomingData = true;
                    break;

                case WHAT_WATCHDOG_SPEED_AND_CADENCE:
                    // Both watchdogs are ignored while a reset is in progress.
                    if (!fragment.hasBeenReset) {
                        fragment.onLog("WATCHDOG_SPEED_AND_CADENCE triggered", "");
                        fragment.reset();
                    }
                    break;

                case WHAT_WATCHDOG_HR:
                    if (!fragment.hasBeenReset) {
                        fragment.onLog("WATCHDOG_HR triggered", "");
                        fragment.reset();
                    }
                    break;

                case WHAT_RESET:
                    if (!fragment.hasBeenReset) {
                        fragment.reset();
                    }
                    break;

                case WHAT_CONNECT_HEART_RATE:
                    fragment.connectHr();
                    break;
            }
        }
    }

    /**
     * Produces a synthetic page every second, starting 2 s after start(), and feeds it through
     * onPedalingAnalyisPageReceived() until the fragment is stopped or stop() removes it.
     */
    private static class DebugTask implements Runnable {

        private final WeakReference<PedalingAnalysisManagerFragment> ref;
        private final double variability = 10;
        private final Random rand = new Random();
        private final int[] baseValues = {
                55,
                60,
                70,
                80,
                90,
                100,
                105,
                100,
                90,
                80,
                70,
                60,
                55,
                60,
                70,
                80,
                90,
                100,
                105,
                100,
                90,
                80,
                70,
                60
        };

        public DebugTask(PedalingAnalysisManagerFragment fragment) {
            // We keep a weak reference to the fragment in order to avoid that a memory leak
            // occurs while running.
            ref = new WeakReference<>(fragment);
        }

        private int[] getRandomSeries(int[] base) {
            int[] random = new int[base.length];
            Random rand = new Random();

            for (int i = 0; i < base.length; i++) {
                random[i] = base[i] + (int) Math.pow(-1.0, rand.nextInt(1) + 1) + (int) Math.round(rand.nextDouble() * 10);
            }

            return random;
        }

        @Override
        public void run() {
            PedalingAnalysisManagerFragment fragment = ref.get();

            if (fragment == null) {
                return;
            }

            Bundle data = new Bundle();
            int[] powers = getRandomSeries(baseValues);
            // Cadence ranges from 1 to 199, speed from 0 to under 50, and heart rate from 50 to
            // 148.
            int cadence = rand.nextInt(199) + 1;
            double distance = rand.nextDouble() * 50;
            data.putIntArray(PedalingAnalyzable.Keys.POWERS, powers);
            data.putInt(PedalingAnalyzable.Keys.CADENCE, cadence);
            data.putDouble(PedalingAnalyzable.Keys.SPEED, distance);
            fragment.currentHr = rand.nextInt(99) + 50;
            fragment.onPedalingAnalyisPageReceived(data);
            // Re-posts itself only while the fragment is not stopped.
            if (!fragment.stopped) {
                fragment.handler.postDelayed(this, 1000);
            }
        }

        void start() {
            PedalingAnalysisManagerFragment fragment = ref.get();

            if (fragment == null) {
                return;
            }

            fragment.handler.postDelayed(this, 2000);
        }

        void stop() {
            PedalingAnalysisManagerFragment fragment = ref.get();

            if (fragment == null) {
                return;
            }

            fragment.handler.removeCallbacks(this);
        }
    }
}

/*
 * Runs a three-phase cycling test on top of a SensorDriverComponent, which supplies sensor samples
 * and receives resistance values. A HandlerThread with TrainingTestDriverHandler sequences the
 * phases with delayed messages: a fixed 100 W phase, a ramp from 110 W that climbs 10 W per minute
 * until the component's heart rate reaches the target, then a timed phase where
 * TrainingTestTargetPowerCalculator adjusts power from heart rate. Each sample passes through
 * onSampleCollected, which reads currentPhase, currentPowerToSend and lastPower (shared with the
 * phase thread), computes the resistance to send and running statistics, and posts the enriched
 * Bundle to the host listener on the main thread. initialize must run before training starts.
 */
package com.torritix.myetraining.driver.trainingtest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.driver.calculators.CaloriesCalculator;
import com.torritix.myetraining.driver.calculators.NormalizedPowerCalculator;
import com.torritix.myetraining.driver.calculators.PowerCalculator;
import com.torritix.myetraining.driver.calculators.TargetPowerCalculator;
import com.torritix.myetraining.driver.component.DriverComponent;
import com.torritix.myetraining.driver.component.SensorDriverComponent;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.evaluator.TrainingTestEvaluator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Acts both as the Driver the host controls and as the listener the sensor component reports to,
 * forwarding connection events upward and post-processing every sample.
 */
public class TrainingTestDriverFragment extends Fragment implements Driver, Driver.DriverListener {

    // Handler per la comunicazione con l'UI
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The host activity must implement this to be captured in onAttach; without it no phase,
     * sample or termination events are delivered, and getMechanicalLevel and getInitialHeartRate
     * fall back to 0.
     */
    public interface DriverListener extends Driver.DriverListener {
        void onPhaseUpdated(int phase);
        void onTestTerminated(boolean regularStop);
        double getInitialHeartRate();
        int getMechanicalLevel();
    }

    /**
     * Constant holder for the phase codes passed to onPhaseUpdated; the private constructor
     * prevents instantiation.
     */
    public static class Phase {
        public static final int NONE = 0;
        public static final int FIRST = 1;
        public static final int SECOND = 2;
        public static final int THIRD = 3;

        private Phase() {}
    }

    public static final int MAX_HEART_RATE_CEILING = 220;
    public static final double TARGET_HEART_RATE_SCALING_FACTOR = 0.828;
    public static final int FIRST_PHASE_INITIAL_POWER = 100;
    private static final int SECOND_PHASE_INITIAL_POWER = 110;
    private static final int SECOND_PHASE_POWER_INCREMENT = 10;
    /**
     * Both phase durations are 10 minutes in milliseconds; debug mode halves them.
     */
    private static final long THIRD_PHASE_DURATION = 600 * 1000;
    private static final long FIRST_PHASE_DURATION = 600 * 1000;
    private static final long SECOND_PHASE_POWER_INCREMENT_INTERVAL = 60 * 1000;
    private static final long INTERVAL_HEART_RATE_MONITOR = 1000;
    /**
     * Watts of tolerance between shown and requested power before MUST_HIGHLIGHT_POWER is set.
     */
    private static final int THRESHOLD_POWER_DIFFERENCE = 10;
    /**
     * Beats per minute of tolerance around the target heart rate before MUST_HIGHLIGHT_HR is set
     * and, for trainer type 1, before the acceleration hint leaves 0.
     */
    private static final int THRESHOLD_HEART_RATE_DIFFERENCE = 3;

    private DriverListener listener;
    private DriverComponent component;
    private boolean debugFastMode;
    private PowerCalculator powerCalculator;
    private TargetPowerCalculator targetPowerCalculator;
    private CaloriesCalculator caloriesCalculator;
    private NormalizedPowerCalculator normalizedPowerCalculator;
    private Parameters parameters;
    private Context context;
    private Trainer trainer;
    private HandlerThread driver;
    private Handler driverHandler;
    /**
     * Written by the driver thread through notifyNewPhase and read by onSampleCollected to pick
     * the power algorithm.
     */
    private int currentPhase;
    /**
     * Power of the latest sample; the heart-rate monitor copies it into targetPower at the switch
     * to the third phase, and the third phase feeds it back into the target power calculation.
     */
    private int lastPower;
    /**
     * Requested power for the first two phases, set and incremented by the driver thread.
     */
    private int currentPowerToSend;
    private double targetHeartRate;
    private int targetPower;
    private boolean regularStop;
    /**
     * Guards notifyStopOnlyOnce so the host gets a single onTestTerminated even when stopTraining
     * is reached from both the driver thread and the host.
     */
    private boolean alreadyNotified;
    /**
     * Starts at Integer.MAX_VALUE so the first positive reading becomes the minimum; while it is
     * still MAX_VALUE the sample reports 0.
     */
    private int minHeartRate = Integer.MAX_VALUE;
    private int maxHeartRate;
    private int maxPower;
    private double maxSpeed;
    private int maxCadence;
    private int sampleCount;
    private long sumHeartRate;
    private long sumPower;
    private long sumCadence;
    private double sumSpeed;

    @Override
    public PowerCalculator createPowerCalculator() {
        return Utils.getInstance(this.context)
                .getPowerCalculatorFactory(this.trainer, this.parameters)
                .createTrainingTestPowerCalculator();
    }

    @Override
    public Evaluator createTrainingEvaluator(HistoryRecord historyRecord) {
        // Reads the user from the fragment arguments at call time, so the arguments must still
        // carry USER.
        User user = getArguments().getParcelable(Constants.Extras.USER);
        return new TrainingTestEvaluator(historyRecord, user, context);
    }

    @Override
    public void enableDebugMode() {
        // Durations are read when each phase message is handled, so enabling this before
        // startTraining halves both timed phases; component must already exist, so initialize has
        // to run first.
        this.debugFastMode = true;
        component.enableDebugMode();
    }

    private long getFirstPhaseDuration() {
        return this.debugFastMode ? FIRST_PHASE_DURATION / 2 : FIRST_PHASE_DURATION;
    }

    private long getThirdPhaseDuration() {
        return this.debugFastMode ? THIRD_PHASE_DURATION / 2 : THIRD_PHASE_DURATION;
    }

    public int getFirstPhaseDurationSeconds() {
        // 600 seconds normally, 300 in debug mode.
        return (int) getFirstPhaseDuration() / 1000;
    }

    public int getThirdPhaseDurationSeconds() {
        return (int) getThirdPhaseDuration() / 1000;
    }

    @Override
    public void initialize(Context context) {
        this.context = context;
        this.parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);
        this.trainer = getArguments().getParcelable(Constants.Extras.TRAINER);
        this.powerCalculator = createPowerCalculator();
        this.caloriesCalculator = CaloriesCalculator.Factory.INSTANCE.newInstance(this.parameters);
        this.normalizedPowerCalculator = NormalizedPowerCalculator.Factory.INSTANCE.newInstance();
        Bundle state = null;
        // On re-initialization the old component's state is saved before it is stopped and
        // destroyed, then handed to the new component, so connection data survives the swap; on
        // first call state stays null.
        if (this.component != null) {
            state = this.component.saveState();
            this.component.stopTraining();
            this.component.onDestroy();
        }
        User user = getArguments().getParcelable(Constants.Extras.USER);
        int historyType = getArguments().getInt(Constants.Extras.HISTORY_TYPE);
        this.component = new SensorDriverComponent(user, this.parameters, historyType);
        this.component.initialize(context);
        this.component.restoreState(state);
        this.component.setDriverListener(this);
        int maxHeartRate = this.parameters.getMaxHeartRate();
        int age = this.parameters.getAge();
        // A profile max heart rate of 0 falls back to 220 minus age, then the result is scaled by
        // 0.828: age 40 gives 180 × 0.828 = 149.04 bpm, a profile max of 190 gives 157.32 bpm.
        if (maxHeartRate == 0) {
            this.targetHeartRate = MAX_HEART_RATE_CEILING - age;
        } else {
            this.targetHeartRate = maxHeartRate;
        }
        this.targetHeartRate = TARGET_HEART_RATE_SCALING_FACTOR * this.targetHeartRate;
        // Built after targetHeartRate is final because the calculator takes the scaled value.
        this.targetPowerCalculator = new TrainingTestTargetPowerCalculator(this.targetHeartRate, this.trainer);
    }

    public double getTargetHeartRate() {
        return this.targetHeartRate;
    }

    public int getTargetPower() {
        return this.targetPower;
    }

    @Override
    public boolean isWaitingForData() {
        // Dereferences component without a null check, so this requires initialize to have run.
        return component.isWaitingForData();
    }

    private void notifyNewPhase(final int phase) {
        // Set immediately on the driver thread; only the listener call is deferred to the main
        // thread.
        this.currentPhase = phase;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPhaseUpdated(phase);
                }
            }
        });
    }

    /**
     * Synchronized because it can be reached from the driver thread (test end) and from the host;
     * if no listener is attached the flag stays false and a later call can still notify.
     */
    private synchronized void notifyStopOnlyOnce() {
        if (!alreadyNotified && listener != null) {
            alreadyNotified = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // regularStop is read when the runnable executes, so it reflects the value
                        // set just before stopTraining on the driver thread.
                        listener.onTestTerminated(regularStop);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only on first creation, not after a restore, so permission and Bluetooth prompts
        // are not repeated.
        if (savedInstanceState == null) {
            String[] requiredPermissions = {
                    Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
                    Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName()
            };
            // Location permissions are requested first; the Bluetooth enable prompt is then issued
            // from onRequestPermissionsResult instead of here.
            if (!Utils.getInstance(getActivity()).hasPermissions(requiredPermissions)) {
                requestPermissions(requiredPermissions, DriverComponent.ENABLE_LOCATION_REQUEST_ID);
            } else {
                Parameters parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // The enable prompt is shown only when the belt or trainer uses a Bluetooth sensor
                // type, the device has an adapter and it is switched off.
                if (parameters != null && (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                        parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH ||
                        parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) && adapter != null && !adapter.isEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID:
                // Declining to enable Bluetooth ends the host activity, because the Bluetooth
                // sensors chosen above cannot connect without it.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), R.string.message_bluetooth_mandatory, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case DriverComponent.ENABLE_LOCATION_REQUEST_ID:
                // grantResults is not examined here; the Bluetooth check runs in the same way as
                // in onActivityCreated.
                Parameters parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (parameters != null && (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                        parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH ||
                        parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) && adapter != null) {
                    if (!adapter.isEnabled()) {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the nested DriverListener leave listener null, and every
        // forwarded callback is then skipped.
        if (context instanceof DriverListener) {
            this.listener = (DriverListener) context;
        }
    }

    @Override
    public void onConnectionStarted() {
        if (this.listener != null) {
            this.listener.onConnectionStarted();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained fragment keeps its driver thread and phase state across configuration
        // changes.
        setRetainInstance(true);
        this.driver = new HandlerThread("TrainingTestDriver");
        this.driver.start();
        // Phase messages are handled on this background looper, so the delayed scheduling never
        // blocks the UI thread.
        this.driverHandler = new TrainingTestDriverHandler(this, this.driver.getLooper());
    }

    @Override
    public void onDestroy() {
        // Quitting the driver looper drops pending phase messages before the component is torn
        // down.
        stopDriver();
        if (this.component != null) {
            this.component.stopTraining();
            this.component.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Clearing the listener makes the posted runnables and the heart-rate monitor skip host
        // calls after detach.
        this.listener = null;
        super.onDetach();
    }

    @Override
    public void onIncomingData(boolean enabled) {
        if (this.listener != null) {
            this.listener.onIncomingData(enabled);
        }
    }

    @Override
    public boolean mustRequestPowerOffset() {
        if (this.component != null) {
            return this.component.mustRequestPowerOffset();
        } else {
            return false;
        }
    }

    @Override
    public void setPowerOffset(int powerOffset) {
        if (this.component != null) {
            this.component.setPowerOffset(powerOffset);
        }
    }

    @Override
    public boolean isPowerCtf() {
        if (this.component != null) {
            return this.component.isPowerCtf();
        } else {
            return false;
        }
    }

    @Override
    public void onIncomingDataNotificationFailed(boolean fromBackgroundThread) {
        // Like isWaitingForData, this requires component to exist.
        component.onIncomingDataNotificationFailed(fromBackgroundThread);
    }

    @Override
    public void onSampleCollected(final Bundle data) {
        // Incremented first so the averages below never divide by zero.
        this.sampleCount++;
        double speed = data.getDouble(Driver.Keys.SPEED);
        int heartRate = data.getInt(Driver.Keys.HEART_RATE);
        int cadence = data.getInt(Driver.Keys.CADENCE);
        int power;
        int actualPower;
        int trainerType = this.trainer.getType();
        int trainerSensorType = this.parameters.getTrainerSensorType();
        // The first two phases drive a fixed requested power; the third phase derives power from
        // heart rate.
        if (this.currentPhase != Phase.THIRD) {
            int currentMechanicalLevel = (this.listener != null ? this.listener.getMechanicalLevel() : 0);
            this.powerCalculator.setLevel(currentMechanicalLevel);
            // The calculator converts the requested watts at the current speed and mechanical
            // level into the value sent as resistance.
            this.powerCalculator.setFixedValue(this.currentPowerToSend);
            actualPower = this.powerCalculator.calculatePower(speed);
            // A power reading from the sensor takes precedence; otherwise the calculator's display
            // value is used and written back into the Bundle.
            if (data.containsKey(Driver.Keys.POWER)) {
                power = data.getInt(Driver.Keys.POWER);
            } else {
                power = this.powerCalculator.calculatePowerToShow();
                data.putInt(Driver.Keys.POWER, power);
            }
            this.lastPower = power;
            double normalizedPower = this.normalizedPowerCalculator.addPowerValue(power);
            data.putDouble(Driver.Keys.NORMALIZED_POWER, normalizedPower);
            if (trainerType == 1) {
                if (Math.abs(power - this.currentPowerToSend) > THRESHOLD_POWER_DIFFERENCE) {
                    data.putBoolean(Driver.Keys.MUST_HIGHLIGHT_POWER, true);
                } else {
                    data.putBoolean(Driver.Keys.MUST_HIGHLIGHT_POWER, false);
                }
            }
            int outOfRange = this.component.getOutOfRange();
            // Out-of-range codes: 1 means below range and 2 means above, as the acceleration
            // mapping after this block shows.
            if (trainerType != 2) {
                int minPower = this.powerCalculator.getMinPower(speed);
                int maxPower = this.powerCalculator.getMaxPower(speed);
                boolean outOfRangeEnabled = outOfRange == 1 || outOfRange == 2;
                if (trainerType == 0) {
                    if (trainerSensorType == Constants.SensorType.ANT_FE || trainerSensorType == Constants.SensorType.BTLE_TRAINER) {
                        data.putInt(Driver.Keys.OUT_OF_RANGE, outOfRange);
                    } else {
                        // When the component reports code 1 or 2, the code is recomputed from this
                        // sample's power against the calculator bounds; a power inside the bounds
                        // writes no entry here.
                        if (outOfRangeEnabled) {
                            if (power < minPower) {
                                data.putInt(Driver.Keys.OUT_OF_RANGE, 2);
                            } else if (power > maxPower) {
                                data.putInt(Driver.Keys.OUT_OF_RANGE, 1);
                            }
                        } else {
                            data.putInt(Driver.Keys.OUT_OF_RANGE, 0);
                        }
                    }
                } else {
                    // The lower bound is skipped when minPower is not below maxPower, and the
                    // upper bound when maxPower is 0: with bounds 80 and 200, 70 W gives 1, 220 W
                    // gives 2 and 150 W gives 0.
                    if (power >= minPower || minPower >= maxPower) {
                        if (power <= maxPower || maxPower == 0) {
                            data.putInt(Driver.Keys.OUT_OF_RANGE, 0);
                        } else {
                            data.putInt(Driver.Keys.OUT_OF_RANGE, 2);
                        }
                    } else {
                        data.putInt(Driver.Keys.OUT_OF_RANGE, 1);
                    }
                }
            } else {
                if (trainerSensorType == Constants.SensorType.ANT_FE || trainerSensorType == Constants.SensorType.BTLE_TRAINER) {
                    data.putInt(Driver.Keys.OUT_OF_RANGE, outOfRange);
                } else {
                    // POWER is always present here because it was written above when the sensor
                    // lacked it; 95 W against 110 W requested gives 1, 120 W gives 2.
                    int currentPower = data.getInt(Driver.Keys.POWER);
                    outOfRange = (currentPower < this.currentPowerToSend ? 1 :
                            (currentPower > this.currentPowerToSend ? 2 : 0));
                    data.putInt(Driver.Keys.OUT_OF_RANGE, outOfRange);
                }
            }
            // Reads back the final code; when no entry was written, Bundle.getInt yields 0 and the
            // hint is 0.
            outOfRange = data.getInt(Driver.Keys.OUT_OF_RANGE);
            if (outOfRange == 1) {
                data.putInt(Driver.Keys.ACCELERATION_CHANGE, 1);
            } else if (outOfRange == 2) {
                data.putInt(Driver.Keys.ACCELERATION_CHANGE, -1);
            } else {
                data.putInt(Driver.Keys.ACCELERATION_CHANGE, 0);
            }

        } else {

            if (trainerType == 1) {
                if(Math.abs(heartRate - targetHeartRate) > THRESHOLD_HEART_RATE_DIFFERENCE) {
                    data.putBoolean(Driver.Keys.MUST_HIGHLIGHT_HR, true);
                }else{
                    data.putBoolean(Driver.Keys.MUST_HIGHLIGHT_HR, false);
                }
            }
            // The host supplies the initial heart rate, which the calculator uses together with
            // the previous power and current heart rate to produce the feedback power.
            double initialHeartRate = (this.listener != null ? this.listener.getInitialHeartRate() : 0);
            this.targetPowerCalculator.setInitialHeartRate(initialHeartRate);
            power = this.targetPowerCalculator.calculatePower(this.lastPower, heartRate);

            int accChange = this.targetPowerCalculator.getAccelerationChange();
            data.putInt(Driver.Keys.ACCELERATION_CHANGE, accChange);

            // For these sensor types the component's out-of-range code replaces the calculator's
            // acceleration hint.
            if(trainerSensorType == Constants.SensorType.ANT_FE || trainerSensorType == Constants.SensorType.BTLE_TRAINER) {
                int outOfRange = component.getOutOfRange();
                data.putInt(Driver.Keys.OUT_OF_RANGE, outOfRange);
                if (outOfRange == 1) {
                    data.putInt(Driver.Keys.ACCELERATION_CHANGE, 1);
                } else if (outOfRange == 2) {
                    data.putInt(Driver.Keys.ACCELERATION_CHANGE, -1);
                } else {
                    data.putInt(Driver.Keys.ACCELERATION_CHANGE, 0);
                }
            }

            // Runs last, so for trainer type 1 the heart-rate hint overrides the two hints above:
            // with a target of 149.04, 155 bpm differs by 5.96 and gives -1, 147 bpm gives 0.
            if (trainerType == 1) {
                if(Math.abs(heartRate - targetHeartRate) > THRESHOLD_HEART_RATE_DIFFERENCE){
                    if(heartRate > targetHeartRate) {
                        data.putInt(Driver.Keys.ACCELERATION_CHANGE, -1);
                    }else{
                        data.putInt(Driver.Keys.ACCELERATION_CHANGE, 1);
                    }
                }else{
                    data.putInt(Driver.Keys.ACCELERATION_CHANGE, 0);
                }
            }

            Logging.verbose("Potenza calcolata con algoritmo di retroazione: " + power);
            final int currentMechanicalLevel = (this.listener != null ? this.listener.getMechanicalLevel() : 0);
            this.powerCalculator.setLevel(currentMechanicalLevel);
            // The feedback power becomes the requested value, and calculatePower converts it into
            // the resistance actually sent.
            this.powerCalculator.setFixedValue(power);
            data.putInt(Driver.Keys.THEORETICAL_POWER, power);
            actualPower = this.powerCalculator.calculatePower(speed);

            if (data.containsKey(Driver.Keys.POWER)) {
                power = data.getInt(Driver.Keys.POWER);
            } else {
                power = this.powerCalculator.calculatePowerToShow();
            }
            this.lastPower = power;
            double normalizedPower = this.normalizedPowerCalculator.addPowerValue(power);
            data.putDouble(Driver.Keys.NORMALIZED_POWER, normalizedPower);

        }
        // From here both branches share the same output; THEORETICAL_POWER ends as the sent
        // resistance, except for trainer type 2 where it is the requested or feedback power.
        data.putInt(Driver.Keys.POWER, power);
        data.putInt(Driver.Keys.THEORETICAL_POWER, actualPower);
        if (trainerType == 2) {
            if (this.currentPhase != Phase.THIRD) {
                data.putInt(Driver.Keys.THEORETICAL_POWER, this.currentPowerToSend);
            } else {
                data.putInt(Driver.Keys.THEORETICAL_POWER, power);
            }
        }
        data.putInt(Driver.Keys.POWER_SENT, actualPower);
        // Resistance is sent for every sample, including the third phase where it follows heart
        // rate.
        this.component.sendResistanceValue(actualPower);
        this.maxCadence = Math.max(this.maxCadence, cadence);
        this.maxHeartRate = Math.max(this.maxHeartRate, heartRate);
        // Zero heart-rate readings are excluded from the minimum but still count in the maximum
        // and the average.
        if (heartRate > 0) {
            this.minHeartRate = Math.min(this.minHeartRate, heartRate);
        }
        this.maxPower = Math.max(this.maxPower, power);
        this.maxSpeed = Math.max(this.maxSpeed, speed);
        this.sumCadence = this.sumCadence + cadence;
        this.sumHeartRate = this.sumHeartRate + heartRate;
        this.sumPower = this.sumPower + power;
        this.sumSpeed = this.sumSpeed + speed;
        data.putInt(Driver.Keys.MAX_CADENCE, this.maxCadence);
        data.putInt(Driver.Keys.MAX_HEART_RATE, this.maxHeartRate);
        data.putInt(Driver.Keys.MAX_POWER, this.maxPower);
        data.putDouble(Driver.Keys.MAX_SPEED, this.maxSpeed);
        data.putDouble(Driver.Keys.AVERAGE_CADENCE, (double) this.sumCadence / (double) this.sampleCount);
        data.putDouble(Driver.Keys.AVERAGE_HEART_RATE, (double) this.sumHeartRate / (double) this.sampleCount);
        data.putDouble(Driver.Keys.AVERAGE_POWER, (double) this.sumPower / (double) this.sampleCount);
        data.putDouble(Driver.Keys.AVERAGE_SPEED, this.sumSpeed / (double) this.sampleCount);
        data.putDouble(Driver.Keys.THEORETICAL_HEART_RATE, this.targetHeartRate);
        data.putInt(Driver.Keys.CALORIES, this.caloriesCalculator.calculateCalories(power));
        // Rounded sum of all sample powers divided by 1000: a running total of 12,345 gives 12.
        data.putInt(Driver.Keys.ENERGY, (int) Math.round((double) this.sumPower / 1000));
        int minHR = (this.minHeartRate == Integer.MAX_VALUE ? 0 : this.minHeartRate);
        data.putInt(Driver.Keys.MIN_HR, minHR);
        double profileHeartRate = this.parameters.getMaxHeartRate();
        // Percentages of the profile max heart rate, 0 when the profile has none: a minimum of 60
        // with a profile of 190 gives about 31.58.
        double minHrOverProfileHr = (profileHeartRate == 0 ? 0 : (double) minHR / profileHeartRate * 100);
        double maxHrOverProfileHr = (profileHeartRate == 0 ? 0 : (double) this.maxHeartRate / profileHeartRate * 100);
        double insHrOverProfileHr = (profileHeartRate == 0 ? 0 : (double) heartRate / profileHeartRate * 100);
        data.putDouble(Driver.Keys.MIN_HR_OVER_PROFILE_HR, minHrOverProfileHr);
        data.putDouble(Driver.Keys.MAX_HR_OVER_PROFILE_HR, maxHrOverProfileHr);
        data.putDouble(Driver.Keys.INS_HR_OVER_PROFILE_HR, insHrOverProfileHr);
        // The host receives the same Bundle that was modified above, on the main thread.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSampleCollected(data);
                }
            }
        });
    }

    @Override
    public void pauseTraining() {
        if (this.component != null) {
            this.component.pauseTraining();
        }
    }

    @Override
    public void resumeTraining() {
        if (this.component != null) {
            this.component.resumeTraining();
        }
    }

    @Override
    public void startConnection() {
        if (this.component != null) {
            this.component.startConnection();
        }
    }

    @Override
    public void abortConnection() {
        if (this.component != null) {
            this.component.abortConnection();
        }
    }

    private void startDriver() {
        // Kicks off the chain: each phase message schedules the next, so this single message
        // drives the whole test.
        this.driverHandler.obtainMessage(TrainingTestDriverHandler.WHAT_FIRST_PHASE).sendToTarget();
    }

    @Override
    public void startTraining() {
        // Cleared so an early stopTraining from the host reports an irregular stop; only
        // WHAT_TEST_TERMINATED sets it to true.
        this.regularStop = false;
        // Requires initialize for component and onCreate for driverHandler.
        this.component.startTraining();
        startDriver();
    }

    private void stopDriver() {
        if (this.driver != null) {
            // quit drops all pending delayed messages, so no later phase fires after a stop.
            this.driver.quit();
        }
    }

    @Override
    public void stopTraining() {
        // Notification comes first so the host learns of the stop even while the component is
        // still shutting down.
        notifyStopOnlyOnce();
        stopDriver();
        if (this.component != null) {
            this.component.stopTraining();
        }
    }

    @Override
    public boolean isPaused() {
        return this.component != null ? this.component.isPaused() : false;
    }

    @Override
    public long getSecondsSinceLastNonNullSpeeed() {
        if (this.component != null) {
            return this.component.getSecondsSinceLastNonNullSpeeed();
        } else {
            return 0;
        }
    }

    @Override
    public void resetSecondsSinceLastNonNullSpeed() {
        if (this.component != null) {
            this.component.resetSecondsSinceLastNonNullSpeed();
        }
    }

    /**
     * Runs the phase timeline on the driver thread; holding the fragment weakly means messages
     * arriving after the fragment is collected are ignored.
     */
    private static class TrainingTestDriverHandler extends Handler {

        static final int WHAT_FIRST_PHASE = 0;
        static final int WHAT_SECOND_PHASE = 1;
        static final int WHAT_SECOND_PHASE_POWER_INCREMENTOR = 2;
        static final int WHAT_SECOND_PHASE_HEART_RATE_MONITOR = 3;
        static final int WHAT_THIRD_PHASE = 4;
        static final int WHAT_TEST_TERMINATED = 5;
        private final WeakReference<TrainingTestDriverFragment> reference;

        TrainingTestDriverHandler(TrainingTestDriverFragment driver, Looper looper) {
            super(looper);
            this.reference = new WeakReference<>(driver);
        }

        @Override
        public void handleMessage(Message msg) {
            TrainingTestDriverFragment self = reference.get();
            if (self == null) {
                return;
            }
            switch (msg.what) {
                case WHAT_FIRST_PHASE:
                case WHAT_SECOND_PHASE:
                    // The first phase fixes 100 W and schedules the second after its duration; the
                    // second starts at 110 W, schedules the first increment a minute later and
                    // starts heart-rate polling at once.
                    if (msg.what == WHAT_FIRST_PHASE) {
                        Logging.info("Avviata la prima fase del Training Test");
                        self.currentPowerToSend = FIRST_PHASE_INITIAL_POWER;
                        self.notifyNewPhase(Phase.FIRST);
                        sendMessageDelayed(obtainMessage(WHAT_SECOND_PHASE), self.getFirstPhaseDuration());
                    } else {
                        Logging.info("Avviata la seconda fase del Training Test");
                        self.currentPowerToSend = SECOND_PHASE_INITIAL_POWER;
                        self.notifyNewPhase(Phase.SECOND);
                        sendMessageDelayed(obtainMessage(WHAT_SECOND_PHASE_POWER_INCREMENTOR), SECOND_PHASE_POWER_INCREMENT_INTERVAL);
                        obtainMessage(WHAT_SECOND_PHASE_HEART_RATE_MONITOR).sendToTarget();
                    }
                    break;
                case WHAT_SECOND_PHASE_POWER_INCREMENTOR:
                    // Reschedules itself every minute until the third phase removes it: 110 W
                    // becomes 140 W after three minutes.
                    self.currentPowerToSend += SECOND_PHASE_POWER_INCREMENT;
                    Logging.info("Incremento programmato della potenza");
                    sendMessageDelayed(obtainMessage(WHAT_SECOND_PHASE_POWER_INCREMENTOR), SECOND_PHASE_POWER_INCREMENT_INTERVAL);
                    break;
                case WHAT_SECOND_PHASE_HEART_RATE_MONITOR:
                    // Polls once a second while a listener is attached; when the component's heart
                    // rate reaches the target, the last shown power is kept as targetPower and the
                    // third phase starts without rescheduling the poll.
                    if (self.listener != null && self.component.getCurrentHeartRate() >= self.targetHeartRate) {
                        self.targetPower = self.lastPower;
                        obtainMessage(WHAT_THIRD_PHASE).sendToTarget();
                    } else {
                        sendMessageDelayed(obtainMessage(WHAT_SECOND_PHASE_HEART_RATE_MONITOR), INTERVAL_HEART_RATE_MONITOR);
                    }
                    break;
                case WHAT_THIRD_PHASE:
                    // Stops the ramp so currentPowerToSend stays where it reached; the third phase
                    // ignores it anyway.
                    removeMessages(WHAT_SECOND_PHASE_POWER_INCREMENTOR);
                    Logging.info("Avviata la terza fase del Training Test");
                    self.notifyNewPhase(Phase.THIRD);
                    sendMessageDelayed(obtainMessage(WHAT_TEST_TERMINATED), self.getThirdPhaseDuration());
                    break;
                case WHAT_TEST_TERMINATED:
                    // Marked regular before stopTraining so the termination callback reports a
                    // completed test.
                    self.regularStop = true;
                    self.stopTraining();
                    break;
            }
        }
    }

}

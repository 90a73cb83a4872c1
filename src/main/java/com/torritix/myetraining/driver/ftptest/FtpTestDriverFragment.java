/*
 * Runs a timed FTP test. A background looper thread steps through seven fixed phases, and each
 * incoming sensor sample is turned into power, running statistics, phase targets and highlight
 * flags before being handed to the listener on the main thread. DriverHandler messages carry the
 * same integer values as Phase, so each phase handler schedules the next one after that phase's
 * duration, and pause and resume cancel and re-post that pending message. Sensor work is delegated
 * to a DriverComponent built in initialize(), which must run before startTraining(); the fragment
 * registers itself as that component's listener. The test ends when the sample count reaches
 * getTotalSeconds(), which posts WHAT_END and reports termination once.
 */
package com.torritix.myetraining.driver.ftptest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.driver.calculators.CaloriesCalculator;
import com.torritix.myetraining.driver.calculators.NormalizedPowerCalculator;
import com.torritix.myetraining.driver.calculators.PowerCalculator;
import com.torritix.myetraining.driver.component.DriverComponent;
import com.torritix.myetraining.driver.component.SensorDriverComponent;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.evaluator.FtpTestEvaluator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Acts both as the Driver used by the host and as the listener of its own DriverComponent,
 * forwarding connection events upward and enriching samples before passing them on.
 */
public class FtpTestDriverFragment extends Fragment implements Driver, Driver.DriverListener {
    /**
     * Used for every phase except TEST when debug fast mode is on, so a debug run lasts 6 * 60 +
     * 1200 = 1560 seconds.
     */
    private static final int DEBUG_PHASE_DURATION = 60;
    private static final int PHASE_DURATION_WARMUP = 20 * 60;
    private static final int PHASE_DURATION_SPRINT = 6 * 60;
    private static final int PHASE_DURATION_RECOVERY = 5 * 60;
    private static final int PHASE_DURATION_PHASE1 = 5 * 60;
    private static final int PHASE_DURATION_PHASE1_RECOVERY = 10 * 60;
    private static final int FTP_TEST_TIME_MULTIPLIER = 10;
    /**
     * 10 * 2 * 60 = 1200 seconds, the only duration that debug mode does not shorten.
     */
    private static final int PHASE_DURATION_TEST = FTP_TEST_TIME_MULTIPLIER * 2 * 60;
    private static final int PHASE_DURATION_FINAL_RECOVERY = 15 * 60;
    /**
     * 6 * 10 = 60 seconds, exposed through getSprintDuration() and separate from the 360-second
     * SPRINT phase length.
     */
    private static final int FTP_TEST_SPRINT_DURATION = 6 * 10;

    private Context context;

    private DriverComponent component;

    private PowerCalculator powerCalculator;

    private CaloriesCalculator caloriesCalculator;

    private NormalizedPowerCalculator normalizedPowerCalculator;

    /**
     * Looper thread that owns the phase schedule; quitting it in stopDriver() discards any phase
     * message still queued.
     */
    private HandlerThread driver;

    /**
     * Processes DriverHandler messages on the driver thread; it also receives WHAT_END from
     * onSampleCollected.
     */
    private Handler driverHandler;

    /**
     * Number of samples processed so far; it is the divisor for every average and the count that
     * ends the test.
     */
    private int sampleCount;

    private int maxCadence;

    private int maxHeartRate;

    /**
     * Starts at Integer.MAX_VALUE as a "no reading yet" sentinel and is only lowered by positive
     * heart rates, so zero readings never become the minimum.
     */
    private int minHeartRate = Integer.MAX_VALUE;

    private int maxPower;

    private double maxSpeed;

    private long sumCadence;

    private long sumHeartRate;

    private long sumPower;

    private double sumSpeed;

    /**
     * One of the Phase constants; its default 0 equals Phase.WARM_UP, so targets and highlights
     * follow warm-up rules even before the first phase message is handled.
     */
    private int currentPhase;

    /**
     * Uptime in milliseconds when the current phase began, shifted forward by resumeTraining() by
     * the time spent paused.
     */
    private long phaseStartedAt;

    /**
     * Uptime of the pause that cancelled a pending phase message, or 0 when no such pause is in
     * progress; resumeTraining() reschedules only when it is non-zero.
     */
    private long pausedAt;

    /**
     * Delivers every listener callback on the main thread, whatever thread produced the sample,
     * phase change or termination.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Parameters parameters;

    private Trainer trainer;

    /**
     * Set in onAttach only when the host implements DriverListener and cleared in onDetach, so
     * every use checks it for null.
     */
    private FtpTestDriverFragment.DriverListener listener;

    /**
     * Set by enableDebugMode() and read by getPhaseDuration(), so it changes both the schedule and
     * getTotalSeconds().
     */
    private boolean debugFastMode;

    /**
     * Guards notifyStopOnlyOnce() so onTestTerminated is posted at most once, whichever of
     * WHAT_END or an external stopTraining() comes first.
     */
    private boolean alreadyNotified;

    /**
     * Set to true only by WHAT_END, so onTestTerminated reports a regular finish only when the
     * sample count ran out; startTraining() resets it.
     */
    private boolean regularStop;

    /**
     * Returns a phase length in seconds, or 0 for an unknown value such as Phase.NONE; in debug
     * fast mode the switch is skipped, so even unknown values get 60 seconds.
     */
    public int getPhaseDuration(int phase) {
        if (debugFastMode) {
            return phase == Phase.TEST ? PHASE_DURATION_TEST : DEBUG_PHASE_DURATION;
        }

        int duration = 0;
        switch (phase) {
            case Phase.WARM_UP:
                duration = PHASE_DURATION_WARMUP;
                break;

            case Phase.SPRINT:
                duration = PHASE_DURATION_SPRINT;
                break;

            case Phase.RECOVERY:
                duration = PHASE_DURATION_RECOVERY;
                break;

            case Phase.PHASE1:
                duration = PHASE_DURATION_PHASE1;
                break;

            case Phase.PHASE1_RECOVERY:
                duration = PHASE_DURATION_PHASE1_RECOVERY;
                break;

            case Phase.TEST:
                duration = PHASE_DURATION_TEST;
                break;

            case Phase.FINAL_RECOVERY:
                duration = PHASE_DURATION_FINAL_RECOVERY;
                break;

            default:
                break;
        }

        return duration;
    }

    public int getSprintDuration() {
        return  FTP_TEST_SPRINT_DURATION;
    }

    /**
     * Fixed colours the UI can use to shade phases; each call parses its hex string again.
     */
    public static int getMaxPhaseBackgroundColor() {
        return Color.parseColor("#F44336");
    }

    public static int getMediumPhaseBackgroundColor() {
        return Color.parseColor("#FFEBEE");
    }

    public static int getLowPhaseBackgroundColor() {
        return Color.parseColor("#9E9E9E");
    }

    public static int getPowerIntervalBackgroundColor() {
        return Color.parseColor("#E3977B");
    }

    /**
     * Sums all seven phase durations: 1200 + 360 + 300 + 300 + 600 + 1200 + 900 = 4860 seconds
     * normally; onSampleCollected compares the sample count with this total to end the test.
     */
    public int getTotalSeconds() {
        int[] phases = {
                Phase.WARM_UP,
                Phase.SPRINT,
                Phase.RECOVERY,
                Phase.PHASE1,
                Phase.PHASE1_RECOVERY,
                Phase.TEST,
                Phase.FINAL_RECOVERY
        };

        int sum = 0;
        for (int i = 0; i < phases.length; i++) {
            sum += getPhaseDuration(phases[i]);
        }

        return sum;
    }

    /**
     * Same sum without FINAL_RECOVERY, 4860 - 900 = 3960 seconds normally.
     */
    public int getTotalSecondsWithoutRecovery() {
        int[] phases = {
                Phase.WARM_UP,
                Phase.SPRINT,
                Phase.RECOVERY,
                Phase.PHASE1,
                Phase.PHASE1_RECOVERY,
                Phase.TEST,
        };

        int sum = 0;
        for (int i = 0; i < phases.length; i++) {
            sum += getPhaseDuration(phases[i]);
        }

        return sum;
    }

    /**
     * Returns a window of 80% to 120% of getTargetPower() for the warm-up and recovery phases when
     * an FTP is saved, otherwise null. With an FTP of 200 the target is 130 and the window is
     * {104, 156}.
     */
    public int[] getPowerBounds() {
        if (!hasSavedFtp()) {
            return null;
        }

        if (currentPhase == Phase.WARM_UP || currentPhase == Phase.RECOVERY || currentPhase == Phase.PHASE1_RECOVERY || currentPhase == Phase.FINAL_RECOVERY) {
            int targetPower = getTargetPower();
            // The float factors are widened to double before multiplying, and rounding absorbs the
            // tiny widening error: 130 * 0.8f gives about 104.0000015, which rounds to 104.
            return new int[]{(int) Math.round((double) targetPower * 0.8f), (int) Math.round((double) targetPower * 1.2f)};
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment, its driver thread and its running totals across configuration
        // changes, so onCreate starts the thread once per fragment.
        setRetainInstance(true);

        driver = new HandlerThread("FtpTestDriver");
        driver.start();
        // DriverHandler runs on the new thread's looper, so phase messages and their
        // notifyNewPhase calls execute off the main thread.
        driverHandler = new DriverHandler(this, driver.getLooper());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement DriverListener leave listener null; samples, phase changes
        // and termination are then processed but never reported.
        if (context instanceof DriverListener) {
            this.listener = (DriverListener) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Runs only on a fresh start, not when restored from saved state. Location permission is
        // requested first; the Bluetooth check then happens in onRequestPermissionsResult, or here
        // directly when permission is already held.
        if (bundle == null) {
            String[] requiredPermissions = new String[] {
                    Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
                    Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName()
            };

            if (!Utils.getInstance(getActivity()).hasPermissions(requiredPermissions)) {
                requestPermissions(requiredPermissions, DriverComponent.ENABLE_LOCATION_REQUEST_ID);
            } else {
                // Bluetooth drivers
                Parameters parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // Enabling is requested only when the belt or trainer uses a Bluetooth sensor type
                // and the device has an adapter that is switched off.
                if (parameters != null &&
                        (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                                parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER)) {

                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID:
                // The configured sensors need Bluetooth, so refusing to enable it closes the host
                // activity.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), R.string.message_bluetooth_mandatory, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Runs the same Bluetooth check as onActivityCreated once the location permission
            // request returns.
            case DriverComponent.ENABLE_LOCATION_REQUEST_ID: {
                // Bluetooth drivers
                Parameters parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (parameters != null &&
                        (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                                parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER)) {

                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so posted runnables and sample handling stop calling an activity that is going
        // away.
        listener = null;
    }

    @Override
    public void onDestroy() {
        // Quits the driver thread before releasing the component, so no further phase change is
        // scheduled against it.
        stopDriver();
        if (component != null) {
            component.stopTraining();
            component.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public PowerCalculator createPowerCalculator() {
        // Uses trainer and parameters, so it must be called after initialize() has read them from
        // the arguments.
        return Utils.getInstance(context).getPowerCalculatorFactory(trainer, parameters).createFtpTestPowerCalculator();
    }

    @Override
    public Evaluator createTrainingEvaluator(HistoryRecord historyRecord) {
        User user = getArguments().getParcelable(Constants.Extras.USER);
        // The evaluator gets the user from the fragment arguments and the context stored by
        // initialize().
        return new FtpTestEvaluator(historyRecord, user, context);
    }

    @Override
    public void enableDebugMode() {
        debugFastMode = true;
        // Needs initialize() first, since component is used without a null check. Each phase reads
        // its duration when it starts, so enabling this mid-test shortens only the phases not yet
        // begun.
        component.enableDebugMode();
    }

    @Override
    public boolean isWaitingForData() {
        // Like enableDebugMode(), this needs initialize() to have created the component.
        return component.isWaitingForData();
    }

    @Override
    public void onIncomingDataNotificationFailed(boolean needsWaitingIndicator) {
        if (component != null) {
            component.onIncomingDataNotificationFailed(needsWaitingIndicator);
        }
    }

    @Override
    public void pauseTraining() {
        if (component != null) {
            component.pauseTraining();
        }
        // The next phase is held while paused, as no samples are collected meanwhile.
        if (driverHandler != null && driverHandler.hasMessages(currentPhase + 1)) {
            // DriverHandler's WHAT values equal the Phase constants, so currentPhase + 1 is the
            // message that starts the next phase.
            driverHandler.removeMessages(currentPhase + 1);
            // Recorded only when a message was actually removed, so a repeated pause, or a pause
            // in FINAL_RECOVERY, which schedules nothing, leaves pausedAt untouched.
            pausedAt = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void resumeTraining() {
        if (component != null) {
            component.resumeTraining();
        }
        if (pausedAt != 0) {
            // Moves the phase start forward by the paused time so the remaining duration is kept.
            // Example: a 300-second phase starts at 1,000,000 ms, pauses at 1,100,000 and resumes
            // at 1,160,000; phaseStartedAt becomes 1,060,000 and the next phase is posted for
            // 1,360,000, leaving the 200 seconds still owed.
            phaseStartedAt += SystemClock.uptimeMillis() - pausedAt;
            pausedAt = 0;
            // sendEmptyMessageAtTime expects an uptimeMillis timestamp, the same clock
            // phaseStartedAt is measured with.
            driverHandler.sendEmptyMessageAtTime(currentPhase + 1, phaseStartedAt + getPhaseDuration(currentPhase) * 1000L);
        }
    }

    @Override
    public void startConnection() {
        if (component != null) {
            component.startConnection();
        }
    }

    @Override
    public void abortConnection() {
        if (component != null) {
            component.abortConnection();
        }
    }

    @Override
    public void initialize(Context context) {
        this.context = context;

        // Parameters and trainer must be read before createPowerCalculator(), which uses both.
        parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);
        trainer = getArguments().getParcelable(Constants.Extras.TRAINER);
        powerCalculator = createPowerCalculator();
        caloriesCalculator = CaloriesCalculator.Factory.INSTANCE.newInstance(parameters);
        normalizedPowerCalculator = NormalizedPowerCalculator.Factory.INSTANCE.newInstance();

        Bundle componentState = null;
        // On re-initialisation the old component's state is saved before it is stopped and
        // destroyed, then restored into the replacement; on the first call componentState stays
        // null.
        if (component != null) {
            componentState = component.saveState();
            component.stopTraining();
            component.onDestroy();
        }

        User user = getArguments().getParcelable(Constants.Extras.USER);
        int historyType = getArguments().getInt(Constants.Extras.HISTORY_TYPE);

        component = new SensorDriverComponent(user, parameters, historyType);
        // The listener is attached last, after the new component is initialised and given the
        // previous state.
        component.initialize(context);
        component.restoreState(componentState);
        component.setDriverListener(this);
    }

    @Override
    public void startTraining() {
        if (component != null) {
            component.startTraining();
        }

        // Cleared before the first phase is queued, so only a WHAT_END from this run can mark the
        // stop as regular.
        regularStop = false;
        // Posts WHAT_WARMUP, which starts the chain of phase messages; currentPhase and
        // phaseStartedAt are reset only when that message is handled.
        startDriver();
    }

    @Override
    public void stopTraining() {
        // The listener is notified before the thread is quit. WHAT_END calls this on the driver
        // thread after setting regularStop; other callers leave it as startTraining() set it.
        notifyStopOnlyOnce();
        stopDriver();

        if (component != null) {
            component.stopTraining();
        }
    }

    @Override
    public boolean mustRequestPowerOffset() {
        return component != null && component.mustRequestPowerOffset();
    }

    @Override
    public void setPowerOffset(int powerOffset) {
        if (component != null) {
            component.setPowerOffset(powerOffset);
        }
    }

    @Override
    public boolean isPowerCtf() {
        return component != null && component.isPowerCtf();
    }

    @Override
    public boolean isPaused() {
        return component != null ? component.isPaused() : false;
    }

    @Override
    public long getSecondsSinceLastNonNullSpeeed() {
        return component != null ? component.getSecondsSinceLastNonNullSpeeed() : 0L;
    }

    @Override
    public void resetSecondsSinceLastNonNullSpeed() {
        if (component != null) {
            component.resetSecondsSinceLastNonNullSpeed();
        }
    }

    /**
     * Forwards the connection event to the host on the calling thread, unlike samples and phase
     * changes, which go through the main-thread handler.
     */
    @Override
    public void onConnectionStarted() {
        if (listener != null) {
            listener.onConnectionStarted();
        }
    }

    @Override
    public void onIncomingData(boolean previousStateWaiting) {
        if (listener != null) {
            listener.onIncomingData(previousStateWaiting);
        }
    }

    @Override
    public void onSampleCollected(final Bundle data) {
        // Counted first, so the averages below always divide by at least 1.
        ++sampleCount;

        double speed = data.getDouble(Driver.Keys.SPEED);

        int mechanicalLevel = listener != null ? listener.getMechanicalLevel() : 0;
        // The host's mechanical level is applied before power is computed from speed; without a
        // listener level 0 is used.
        powerCalculator.setLevel(mechanicalLevel);
        int sentPower = powerCalculator.calculatePower(speed);
        // POWER_SENT holds the calculator's value from speed, while POWER below may instead come
        // from the component.
        data.putInt(Driver.Keys.POWER_SENT, sentPower);

        // Every sample resends a zero slope, or zero resistance when the component cannot take a
        // slope; this driver sends no other load value.
        if (component != null && component.supportsSlope()) {
            sendSlopeValue(0d);
        } else {
            sendResistanceValue(0);
        }

        // check data from component
        int computedPower = data.containsKey(Driver.Keys.POWER) ?
                data.getInt(Driver.Keys.POWER) :
                powerCalculator.calculatePowerToShow();

        // A POWER value already supplied by the component wins over the calculator's estimate.
        data.putInt(Driver.Keys.POWER, computedPower);

        // Both targets are -1 when not applicable: power targets need a saved FTP, heart-rate
        // targets need none.
        int theoreticalPower = getTargetPower();
        data.putInt(Driver.Keys.THEORETICAL_POWER, theoreticalPower);

        int theoreticalHeartRate = getTargetHr();
        data.putInt(Driver.Keys.THEORETICAL_HEART_RATE, theoreticalHeartRate);

        double normalizedPower = normalizedPowerCalculator.addPowerValue(computedPower);
        data.putDouble(Driver.Keys.NORMALIZED_POWER, normalizedPower);

        int cadence = data.getInt(Driver.Keys.CADENCE);
        int heartRate = data.getInt(Driver.Keys.HEART_RATE);
        maxCadence = Math.max(maxCadence, cadence);
        maxHeartRate = Math.max(maxHeartRate, heartRate);
        // Zero heart rates still count toward the average and maximum but are kept out of the
        // minimum.
        if (heartRate > 0) {
            minHeartRate = Math.min(minHeartRate, heartRate);
        }
        maxPower = Math.max(maxPower, computedPower);
        maxSpeed = Math.max(maxSpeed, speed);
        sumCadence += cadence;
        sumHeartRate += heartRate;
        sumPower += computedPower;
        sumSpeed += speed;
        data.putInt(Driver.Keys.MAX_CADENCE, maxCadence);
        data.putInt(Driver.Keys.MAX_HEART_RATE, maxHeartRate);
        data.putInt(Driver.Keys.MAX_POWER, maxPower);
        data.putDouble(Driver.Keys.MAX_SPEED, maxSpeed);
        // Averages cover every sample, including those where a sensor reported 0.
        data.putDouble(Driver.Keys.AVERAGE_CADENCE, sumCadence / (double) sampleCount);
        data.putDouble(Driver.Keys.AVERAGE_HEART_RATE, sumHeartRate / (double) sampleCount);
        data.putDouble(Driver.Keys.AVERAGE_POWER, sumPower / (double) sampleCount);
        data.putDouble(Driver.Keys.AVERAGE_SPEED, sumSpeed / (double) sampleCount);
        // This relies on component being set, as it is once initialize() has run.
        data.putInt(Driver.Keys.OUT_OF_RANGE, component.getOutOfRange());
        data.putInt(Driver.Keys.CALORIES, caloriesCalculator.calculateCalories(computedPower));
        // Energy is the power sum divided by 1000 and rounded; a sum of 150,400 gives 150.
        data.putInt(Driver.Keys.ENERGY, (int) Math.round(sumPower / 1000d));
        // The sentinel is reported as 0 until a positive heart rate arrives.
        int reportedMinHeartRate = minHeartRate == Integer.MAX_VALUE ? 0 : minHeartRate;
        data.putInt(Driver.Keys.MIN_HR, reportedMinHeartRate);

        // rapporto tra frequenza cardiaca e frequenza cardiaca massima del profilo
        double minHrOverProfileHr = 0d;
        double maxHrOverProfileHr = 0d;
        double instantHrOverProfileHr = 0d;
        // A profile value of 0 leaves all three percentages at 0. Example: a minimum of 120
        // against a profile of 190 gives about 63.2.
        double profileHr = parameters.getMaxHeartRate();
        if (profileHr != 0) {
            minHrOverProfileHr = (double) reportedMinHeartRate / profileHr * 100;
        }
        if (profileHr != 0) {
            maxHrOverProfileHr = (double) maxHeartRate / profileHr * 100;
        }
        if (profileHr != 0) {
            instantHrOverProfileHr = (double) heartRate / profileHr * 100;
        }

        data.putDouble(Driver.Keys.MIN_HR_OVER_PROFILE_HR, minHrOverProfileHr);
        data.putDouble(Driver.Keys.MAX_HR_OVER_PROFILE_HR, maxHrOverProfileHr);
        data.putDouble(Driver.Keys.INS_HR_OVER_PROFILE_HR, instantHrOverProfileHr);

        // check del parametro da evidenziare
        boolean hrMustHighlight = false;
        boolean powerMustHighlight = false;

        // Without a saved FTP, heart rate is checked against getTargetHr(); with one, power is
        // checked against getPowerBounds() in the recovery-type phases. SPRINT never highlights,
        // and PHASE1 and TEST highlight nothing when an FTP is saved.
        if (currentPhase == Phase.WARM_UP) {
            if (!hasSavedFtp()) {
                float theoreticalHr = theoreticalHeartRate * 0.8f;
                // Flags readings outside 80% to 120% of the target; with a profile maximum of 190
                // the target is 113, so readings below 90.4 or above 135.6 are flagged.
                hrMustHighlight = heartRate < theoreticalHr || heartRate > theoreticalHeartRate * 1.2f;
            } else {
                int[] powerBounds = getPowerBounds();
                // An FTP is saved here and the phase is WARM_UP, so getPowerBounds() returns a
                // window rather than null.
                powerMustHighlight = computedPower < powerBounds[0] || computedPower > powerBounds[1];
            }
        } else if (currentPhase == Phase.RECOVERY) {
            if (!hasSavedFtp()) {
                // In recovery phases only a heart rate above the target is flagged.
                hrMustHighlight = heartRate > theoreticalHeartRate;
            } else {
                int[] powerBounds = getPowerBounds();
                powerMustHighlight = computedPower < powerBounds[0] || computedPower > powerBounds[1];
            }
        } else if (currentPhase == Phase.PHASE1) {
            if (!hasSavedFtp()) {
                // In PHASE1 only a heart rate below the target, 106% of FTHR, is flagged.
                hrMustHighlight = heartRate < theoreticalHeartRate;
            }
        } else if (currentPhase == Phase.PHASE1_RECOVERY) {
            if (!hasSavedFtp()) {
                hrMustHighlight = heartRate > theoreticalHeartRate;
            } else {
                int[] powerBounds = getPowerBounds();
                powerMustHighlight = computedPower < powerBounds[0] || computedPower > powerBounds[1];
            }
        } else if (currentPhase == Phase.TEST) {
            if (!hasSavedFtp()) {
                // The test band runs from 99% of FTHR up to the 105% target; with a profile
                // maximum of 190, FTHR is 161.5, so readings below 159.885 or above 170 are
                // flagged.
                double lowTheoretical = getFthr() * 0.99d;
                double highTheoretical = getTargetHr();
                hrMustHighlight = heartRate < lowTheoretical || heartRate > highTheoretical;
            }
        } else if (currentPhase == Phase.FINAL_RECOVERY) {
            if (!hasSavedFtp()) {
                hrMustHighlight = heartRate > theoreticalHeartRate;
            } else {
                int[] powerBounds = getPowerBounds();
                powerMustHighlight = computedPower < powerBounds[0] || computedPower > powerBounds[1];
            }
        }

        data.putBoolean(Driver.Keys.MUST_HIGHLIGHT_POWER, powerMustHighlight);
        data.putBoolean(Driver.Keys.MUST_HIGHLIGHT_HR, hrMustHighlight);

        // The same bundle object is posted to the main thread; this method writes nothing to it
        // afterwards.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSampleCollected(data);
                }
            }
        });

        // Ends the test after getTotalSeconds() samples, 4860 normally; FINAL_RECOVERY schedules
        // no follow-up message, so this count is what finishes the run.
        if (sampleCount >= getTotalSeconds()) {
            driverHandler.obtainMessage(DriverHandler.WHAT_END).sendToTarget();
        }
    }

    /**
     * Phase ids double as DriverHandler WHAT values, so changing one means changing the other;
     * NONE is not part of the schedule.
     */
    public static class Phase {
        public static final int NONE = -1;
        public static final int WARM_UP = 0;
        public static final int SPRINT = 1;
        public static final int RECOVERY = 2;
        public static final int PHASE1 = 3;
        public static final int PHASE1_RECOVERY = 4;
        public static final int TEST = 5;
        public static final int FINAL_RECOVERY = 6;

        private Phase() {}
    }

    /**
     * Extends the base listener with phase changes, the mechanical level read on each sample, and
     * the single termination callback.
     */
    public interface DriverListener extends Driver.DriverListener {
        void onPhaseUpdated(int phase);
        int getMechanicalLevel();
        void onTestTerminated(boolean regularInterruption);
    }

    /**
     * Runs on the driver thread: the phase and its start time are updated at once for sample
     * handling and pausing, while the listener is told on the main thread.
     */
    private void notifyNewPhase(final int phase) {
        currentPhase = phase;
        phaseStartedAt = SystemClock.uptimeMillis();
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
     * Returns 65% of FTP in the warm-up and recovery phases when an FTP is saved, else -1; an FTP
     * of 200 gives 130.
     */
    private int getTargetPower() {
        if (hasSavedFtp()) {
            if (currentPhase == Phase.WARM_UP) {
                return (int) Math.round(parameters.getFtp() * 0.65d);
            } else if (currentPhase == Phase.RECOVERY) {
                return (int) Math.round(parameters.getFtp() * 0.65d);
            } else if (currentPhase == Phase.PHASE1_RECOVERY) {
                return (int) Math.round(parameters.getFtp() * 0.65d);
            } else if (currentPhase == Phase.FINAL_RECOVERY) {
                return (int) Math.round(parameters.getFtp() * 0.65d);
            }
        }

        return -1;
    }

    /**
     * Synchronized because WHAT_END on the driver thread and an external stopTraining() can both
     * reach it. With no listener attached the flag stays false, so a later call can still notify;
     * regularStop is read when the runnable runs, not when it is posted.
     */
    private synchronized void notifyStopOnlyOnce() {
        if (!alreadyNotified && listener != null) {
            alreadyNotified = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTestTerminated(regularStop);
                    }
                }
            });

        }
    }

    /**
     * Static with a weak reference so queued delayed messages do not keep the fragment alive;
     * messages arriving after it is collected are ignored.
     */
    private static class DriverHandler extends Handler {
        static final int WHAT_WARMUP = 0;
        static final int WHAT_SPRINT = 1;
        static final int WHAT_RECOVERY = 2;
        static final int WHAT_PHASE1 = 3;
        static final int WHAT_PHASE1_RECOVERY = 4;
        static final int WHAT_TEST = 5;
        static final int WHAT_FINAL_RECOVERY = 6;
        static final int WHAT_END = 7;

        private final WeakReference<FtpTestDriverFragment> reference;

        DriverHandler(FtpTestDriverFragment clazz, Looper looper) {
            super(looper);
            reference = new WeakReference<>(clazz);
        }

        @Override
        public void handleMessage(Message message) {
            FtpTestDriverFragment clazz = reference.get();
            if (clazz == null) {
                return;
            }

            // Each phase case announces its phase and schedules the next one after its own
            // duration, forming a chain started by WHAT_WARMUP.
            switch (message.what) {
                case WHAT_WARMUP: {
                    Logging.info("Avviato riscaldamento – FTP test");
                    clazz.notifyNewPhase(Phase.WARM_UP);
                    // Duration * 1000 stays within int range, the longest being 1200 * 1000.
                    sendEmptyMessageDelayed(WHAT_SPRINT, clazz.getPhaseDuration(Phase.WARM_UP) * 1000);
                    break;
                }

                case WHAT_SPRINT: {
                    Logging.info("Avviato sprint – FTP test");
                    clazz.notifyNewPhase(Phase.SPRINT);
                    sendEmptyMessageDelayed(WHAT_RECOVERY, clazz.getPhaseDuration(Phase.SPRINT) * 1000);
                    break;
                }

                case WHAT_RECOVERY: {
                    Logging.info("Avviato recupero – FTP test");
                    clazz.notifyNewPhase(Phase.RECOVERY);
                    sendEmptyMessageDelayed(WHAT_PHASE1, clazz.getPhaseDuration(Phase.RECOVERY) * 1000);
                    break;
                }

                case WHAT_PHASE1: {
                    Logging.info("Avviata fase 1 – FTP test");
                    clazz.notifyNewPhase(Phase.PHASE1);
                    sendEmptyMessageDelayed(WHAT_PHASE1_RECOVERY, clazz.getPhaseDuration(Phase.PHASE1) * 1000);
                    break;
                }

                case WHAT_PHASE1_RECOVERY: {
                    Logging.info("Avviato recupero fase 1 – FTP test");
                    clazz.notifyNewPhase(Phase.PHASE1_RECOVERY);
                    sendEmptyMessageDelayed(WHAT_TEST, clazz.getPhaseDuration(Phase.PHASE1_RECOVERY) * 1000);
                    break;
                }

                case WHAT_TEST: {
                    Logging.info("Avviato test – FTP test");
                    clazz.notifyNewPhase(Phase.TEST);
                    sendEmptyMessageDelayed(WHAT_FINAL_RECOVERY, clazz.getPhaseDuration(Phase.TEST) * 1000);
                    break;
                }

                // The last phase schedules nothing; the test ends from onSampleCollected when the
                // sample total is reached.
                case WHAT_FINAL_RECOVERY: {
                    Logging.info("Avviato recupero finale – FTP test");
                    clazz.notifyNewPhase(Phase.FINAL_RECOVERY);
                    break;
                }

                case WHAT_END: {
                    // Set before stopTraining() so the termination callback reports a regular
                    // finish.
                    clazz.regularStop = true;
                    clazz.stopTraining();
                    break;
                }

                default:
                    break;
            }
        }
    }

    private void startDriver() {
        driverHandler.obtainMessage(DriverHandler.WHAT_WARMUP).sendToTarget();
    }

    /**
     * Quitting stops the thread and discards queued phase messages, so no later phase starts.
     */
    private void stopDriver() {
        if (driver != null) {
            driver.quit();
        }
    }

    private void sendResistanceValue(int resistance) {
        if (component != null) {
            component.sendResistanceValue(resistance);
        }
    }

    private void sendSlopeValue(double slope) {
        if (component != null) {
            component.sendSlopeValue(slope);
        }
    }

    /**
     * An FTP of 0 counts as none saved, as do missing parameters; this choice switches the whole
     * test between power targets and heart-rate targets.
     */
    private boolean hasSavedFtp() {
        if (parameters == null) {
            return false;
        }

        return parameters.getFtp() != 0;
    }

    /**
     * Heart-rate targets apply only without a saved FTP: 70% of FTHR in warm-up and recovery
     * phases, 106% in PHASE1, 105% in TEST, and -1 otherwise, including SPRINT. With a profile
     * maximum of 190 these are 113, 171 and 170.
     */
    private int getTargetHr() {
        if (hasSavedFtp()) {
            return -1;
        }

        double fthr = getFthr();

        if (currentPhase == Phase.WARM_UP) {
            return (int) Math.round(fthr * 0.7d);
        } else if (currentPhase == Phase.RECOVERY) {
            return (int) Math.round(fthr * 0.7d);
        } else if (currentPhase == Phase.PHASE1_RECOVERY) {
            return (int) Math.round(fthr * 0.7d);
        } else if (currentPhase == Phase.FINAL_RECOVERY) {
            return (int) Math.round(fthr * 0.7d);
        } else if (currentPhase == Phase.PHASE1) {
            return (int) Math.round(fthr * 1.06d);
        } else if (currentPhase == Phase.TEST) {
            return (int) Math.round(fthr * 1.05d);
        }

        return -1;
    }

    /**
     * FTHR is taken as 85% of the profile maximum heart rate, or 0 without parameters; 190 gives
     * 161.5.
     */
    private double getFthr() {
        if (parameters == null) {
            return 0;
        }

        return parameters.getMaxHeartRate() * 0.85d;
    }
}

/*
 * Drives an indoor trainer through a list of program segments that the hosting activity supplies,
 * as a retained fragment. Samples from the sensor component arrive in onSampleCollected, which
 * reads the current segment and sends a target slope or resistance to the trainer. It then adds
 * derived statistics to the sample Bundle and posts it to the listener on the main thread. On a
 * private HandlerThread, a monitor ticks about once a second and moves currentSegmentIndex forward
 * against cumulative thresholds built by initialize(List). The monitor and the sample path share
 * lock around that index. initialize(Context) must run before samples arrive, startTraining starts
 * the monitor, and stopTraining notifies termination once and quits the thread.
 */
package com.torritix.myetraining.driver.programmode;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.HeartRateZoneHelper;
import com.torritix.myetraining.db.PowerZoneHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.driver.calculators.CaloriesCalculator;
import com.torritix.myetraining.driver.calculators.NormalizedPowerCalculator;
import com.torritix.myetraining.driver.calculators.PowerCalculator;
import com.torritix.myetraining.driver.component.DriverComponent;
import com.torritix.myetraining.driver.component.SensorDriverComponent;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.evaluator.ProgramModeEvaluator;
import com.torritix.myetraining.utils.CircularDoubleBuffer;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Driver implementation in program mode.
 */
public class ProgramModeDriverFragment extends Fragment implements Driver, Driver.DriverListener {

    /**
     * Interval for segment change checks (expressed in milliseconds).
     */
    private static final long INTERVAL_SEGMENT_CHECK = 1000L;

    /**
     * The listener.
     */
    private DriverListener listener;

    /**
     * The android application context.
     */
    private Context context;

    /**
     * The utility handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The total amount of seconds.
     */
    private int totalSeconds;

    /**
     * The current index of the segment.
     */
    private int currentSegmentIndex;

    /**
     * The thresholds of the seconds.
     */
    private int[] thresholdSeconds;

    /**
     * The distance in meters of the track.
     */
    private int totalDistance;

    /**
     * Seconds elapsed in the training, pauses excluded.
     */
    private int elapsedSeconds;

    /**
     * The distance thresholds expressed in meters.
     */
    private int[] thresholdMeters;

    /**
     * The last known distance traveled expressed in meters.
     */
    private double lastDistance;

    /**
     * Flag indicating the driver has been initialized.
     */
    private boolean initialized;

    /**
     * Volatile because pauseTraining and resumeTraining write it, while the monitor reads it in
     * handleMessage on the driver thread.
     */
    private volatile boolean paused;

    /**
     * The parameters.
     */
    private Parameters parameters;

    /**
     * The share sensor component.
     */
    private DriverComponent component;

    /**
     * The calorie calculator.
     */
    private CaloriesCalculator caloriesCalculator;

    /**
     * The normalize value calculator.
     */
    private NormalizedPowerCalculator normalizedPowerCalculator;

    /**
     * The driver handler thread.
     */
    private HandlerThread driver;

    /**
     * The handler for the driver.
     */
    private Handler driverHandler;

    /**
     * The power calculator.
     */
    private PowerCalculator powerCalculator;

    /**
     * Number of samples collected so far.
     */
    private int sampleCount;

    /**
     * Maximum cadence received.
     */
    private int maxCadence;

    /**
     * Maximum heart rate received.
     */
    private int maxHeartRate;

    /**
     * Minimum heart rate received.
     */
    private int minHeartRate = Integer.MAX_VALUE;

    /**
     * Maximum power produced.
     */
    private int maxPower;

    /**
     * Maximum speed produced.
     */
    private double maxSpeed;

    /**
     * Sum of cadence values.
     */
    private long sumCadence;

    /**
     * Sum of heart rate values.
     */
    private long sumHeartRate;

    /**
     * Sum of power values.
     */
    private long sumPower;

    /**
     * Sum of speed values.
     */
    private double sumSpeed;

    /**
     * Flag indicating the training stopped regularly (no button pressed).
     */
    private boolean regularStop;

    /**
     * Flag indicating the program termination has already been notified.
     */
    private boolean alreadyNotified;

    /**
     * The trainer with which the training is run.
     */
    private Trainer trainer;

    /**
     * Consecutive samples spent in the same heart rate zone: 1 when a zone is entered or changes,
     * 0 while no zone encloses the heart rate.
     */
    private int secondsInZone;

    /**
     * Zone of the previous sample, compared with equals to detect a zone change.
     */
    private HeartRateZone oldHrZone;

    /**
     * Holds the last 30 POWER values, averaged into AVERAGE_POWER_30S.
     */
    private CircularDoubleBuffer power30sBuffer = new CircularDoubleBuffer(30);

    /**
     * Holds the last 3 POWER values, averaged into AVERAGE_POWER_3S.
     */
    private CircularDoubleBuffer power3sBuffer = new CircularDoubleBuffer(3);

    /**
     * Guards currentSegmentIndex and elapsedSeconds between onSampleCollected and the monitor
     * running on the driver thread.
     */
    private final Object lock = new Object();

    /**
     * Bluetooth is required here, so cancelling the enable request shows a message and finishes
     * the host activity. Any other request code goes to the default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Bluetooth enable request.
            case DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID: {
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), R.string.message_bluetooth_mandatory, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }

                break;
            }

            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Runs after the location permission dialog whatever the grant results were. It then asks to
     * enable Bluetooth when a configured sensor needs it and the adapter is off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Location permissions request.
            case DriverComponent.ENABLE_LOCATION_REQUEST_ID: {

                Bundle args = getArguments();
                Parameters p = args.getParcelable(Constants.Extras.PARAMETERS);
                // getDefaultAdapter returns null on devices without Bluetooth, so the prompt below
                // is skipped there.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                if (p != null) {
                    // Bluetooth is needed for a Bluetooth belt, a Bluetooth trainer or a BTLE
                    // trainer.
                    if (p.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                            p.getTrainerSensorType() == Constants.SensorType.BLUETOOTH ||
                            p.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {

                        if (adapter != null && !adapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // The answer comes back to onActivityResult under
                            // ENABLE_BLUETOOTH_REQUEST_ID.
                            startActivityForResult(enableBtIntent, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
                        }
                    }
                }

                break;
            }

            default: {

            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements DriverListener. Otherwise it stays
        // null, and program type, segments, difficulty and level fall back to defaults.
        if (context instanceof DriverListener) {
            this.listener = (DriverListener) context;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes of the host, so the driver thread,
        // thresholds and running totals carry over. onCreate, and the thread creation with it,
        // does not run again on recreation.
        this.setRetainInstance(true);
        this.driver = new HandlerThread("ProgramModeDriver");
        this.driver.start();
        // The handler is bound to the driver thread's looper, so transition checks run off the
        // main thread.
        this.driverHandler = new ProgramModeDriverHandler(this, driver.getLooper());
    }

    @Override
    public PowerCalculator createPowerCalculator() {
        // Depends on context, trainer and parameters, so it is only usable after
        // initialize(Context) has assigned them.
        Utils utils = Utils.getInstance(this.context);
        return utils.getPowerCalculatorFactory(this.trainer, this.parameters)
                .createProgramModePowerCalculator();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The initialized flag keeps a retained instance from building thresholds again.
        // initialize(List) adds onto totalDistance, so running it twice would double it.
        if (this.listener != null && !this.initialized) {
            initialize(this.listener.getSegments());
        }

        // savedInstanceState is null only on first creation, so the permission and Bluetooth
        // prompts are not repeated after recreation.
        if (savedInstanceState == null) {
            String[] permissions = new String[]{
                    Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
                    Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName()
            };
            Utils utils = Utils.getInstance(this.getActivity());
            // Without location permission, the Bluetooth check moves to onRequestPermissionsResult
            // once the dialog is answered.
            if (!utils.hasPermissions(permissions)) {
                requestPermissions(permissions, DriverComponent.ENABLE_LOCATION_REQUEST_ID);
            } else {
                Parameters p = null;
                Bundle args = this.getArguments();
                if (args != null) {
                    p = args.getParcelable(Constants.Extras.PARAMETERS);
                }

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                if (p != null && (p.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                        p.getTrainerSensorType() == Constants.SensorType.BLUETOOTH ||
                        p.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER)) {

                    if (adapter != null && !adapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
                    }
                }
            }
        }
    }

    @Override
    public Evaluator createTrainingEvaluator(HistoryRecord record) {
        Bundle args = this.getArguments();
        // The user comes from the fragment arguments; the record is passed through unchanged.
        User u = args.getParcelable(Constants.Extras.USER);
        return new ProgramModeEvaluator(record, u, this.context);
    }

    @Override
    public void enableDebugMode() {
        // Assumes initialize(Context) has already created the component.
        component.enableDebugMode();
    }

    @Override
    public void initialize(Context context) {
        // Reads parameters and trainer before createPowerCalculator, which needs them to choose
        // the factory.
        this.context = context;
        this.parameters = this.getArguments().getParcelable(Constants.Extras.PARAMETERS);
        this.trainer = this.getArguments().getParcelable(Constants.Extras.TRAINER);

        this.powerCalculator = this.createPowerCalculator();
        // The delegate lets the program-mode calculator ask for program type and FTP on demand.
        // While detached it answers 0.
        if (powerCalculator instanceof ProgramModePowerCalculator) {
            ((ProgramModePowerCalculator) powerCalculator).setDelegate(new ProgramModePowerCalculator.Delegate() {
                @Override
                public int getProgramType() {
                    return listener != null ? listener.getProgramType() : 0;
                }

                @Override
                public int getFtp() {
                    return listener != null ? listener.getFtp() : 0;
                }
            });
        }

        this.caloriesCalculator = CaloriesCalculator.Factory.INSTANCE.newInstance(this.parameters);
        this.normalizedPowerCalculator = NormalizedPowerCalculator.Factory.INSTANCE.newInstance();

        // State is taken from the old component before it is stopped and destroyed, so the new one
        // can restore it. On the first call there is no component and the state is null.
        Bundle savedState = this.component != null ? this.component.saveState() : null;
        if (this.component != null) {
            this.component.stopTraining();
            this.component.onDestroy();
        }
        User user = this.getArguments().getParcelable(Constants.Extras.USER);
        int historyType = this.getArguments().getInt(Constants.Extras.HISTORY_TYPE);

        // The component is created, initialized, restored, then given this fragment as listener,
        // so its samples reach onSampleCollected.
        this.component = new SensorDriverComponent(user, this.parameters, historyType);
        this.component.initialize(this.context);
        this.component.restoreState(savedState);
        this.component.setDriverListener(this);
    }

    @Override
    public void onDestroy() {
        // The driver thread is quit first so no more monitor ticks run while the component shuts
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
        // Runnables already posted check listener for null, so callbacks arriving after detach are
        // dropped.
        this.listener = null;
        super.onDetach();
    }

    @Override
    public boolean isWaitingForData() {
        // No null check: initialize(Context) must have created the component.
        return this.component.isWaitingForData();
    }

    @Override
    public void onConnectionStarted() {
        // Forwarded through the main-looper handler so the listener always runs on the main
        // thread.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnectionStarted();
                }
            }
        });
    }

    @Override
    public void onIncomingData(final boolean b) {
        // Same main-thread forwarding as onConnectionStarted.
        this.handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onIncomingData(b);
                }
            }
        });
    }

    @Override
    public boolean mustRequestPowerOffset() {
        return this.component != null && this.component.mustRequestPowerOffset();
    }

    @Override
    public void setPowerOffset(int offset) {
        if (this.component != null) {
            this.component.setPowerOffset(offset);
        }
    }

    @Override
    public boolean isPowerCtf() {
        return this.component != null && this.component.isPowerCtf();
    }

    /**
     * Works on one sample. It reads the segment targets, drives the trainer by slope or
     * resistance, fills the Bundle with targets, zones, remaining time or distance, maxima,
     * averages, calories and out-of-range status, then posts the same Bundle to the listener on
     * the main thread.
     */
    @Override
    public void onSampleCollected(final Bundle notification) {
        // sampleCount is also used as elapsed seconds in the remaining-time figures, which assumes
        // one sample per second.
        ++this.sampleCount;

        int currentSegmentPower = 0;
        double currentSegmentSlope = 0.0d;
        // -1 means not reported. Percentages are set only for FTP programs, and the next one only
        // when a later segment exists.
        int currentProgressPercentage = -1;
        int nextSegmentProgressPercentage = -1;
        int nextSegmentPower = -1;
        int desiredPower = 0;
        int desiredHeartRate = 0;
        double nextSegmentSlope = 0.0d;
        int difficultyCoefficient = 0;

        if (this.listener != null) {
            difficultyCoefficient = this.listener.getDifficultyCoefficient();

            List<Program.Segment> segments = this.listener.getSegments();
            synchronized (this.lock) {
                // Once the monitor has moved past the last segment the defaults stay: zero power,
                // zero slope, zero targets.
                if (this.currentSegmentIndex < segments.size()) {
                    Program.Segment current = segments.get(this.currentSegmentIndex);
                    currentSegmentPower = current.getPower();
                    desiredHeartRate = current.getHeartRate();
                    // Target scaled by difficulty: segment power 200 with coefficient 110 gives
                    // round(220.0) = 220.
                    desiredPower = (int) Math.round((double) (currentSegmentPower * difficultyCoefficient) / 100.0d);
                    currentSegmentSlope = current.getSlope();

                    if (this.isFtpMode()) {
                        int ftp = this.listener.getFtp();
                        // In FTP mode the segment power is a percentage of FTP: FTP 250, segment
                        // 80, coefficient 100 gives round(250 × 0.8 × 1.0) = 200.
                        desiredPower = (int) Math.round((((double)ftp * ((double)currentSegmentPower / 100.0d)) * ((double)difficultyCoefficient / 100.0d)));
                    }

                    // FTP programs report the segment percentages.
                    if (this.getProgramType() == 5) {
                        if (this.currentSegmentIndex < (segments.size() - 1)) {
                            Program.Segment nextSegment = segments.get(this.currentSegmentIndex + 1);
                            nextSegmentProgressPercentage = nextSegment.getPower();
                        }
                        currentProgressPercentage = currentSegmentPower;
                    }
                }
            }

            // The next segment is read outside the lock. Outside FTP mode nextSegmentPower is the
            // raw segment power, not scaled by difficulty, and it stays -1 on the last segment.
            int nextIndex = this.currentSegmentIndex + 1;
            if (nextIndex < segments.size()) {
                Program.Segment next = segments.get(nextIndex);
                nextSegmentPower = next.getPower();
                nextSegmentSlope = next.getSlope();

                if (this.isFtpMode()) {
                    int ftp = this.listener.getFtp();
                    nextSegmentPower = (int) Math.round((((double)ftp * ((double)next.getPower() / 100.0d)) * ((double)difficultyCoefficient / 100.0d)));
                }
            }
        }

        notification.putInt(Keys.CURRENT_PERCENTAGE, currentProgressPercentage);
        notification.putInt(Keys.NEXT_PERCENTAGE, nextSegmentProgressPercentage);

        // The calculator is updated with raw segment power, slope, difficulty and level on every
        // sample, before calculatePower or calculatePowerToShow use them.
        this.powerCalculator.setFixedValue(currentSegmentPower);
        this.powerCalculator.setSlope(currentSegmentSlope);
        this.powerCalculator.setDifficultyCoefficient(difficultyCoefficient);

        int level = 0;
        if (this.listener != null) {
            level = this.listener.getLevel();
        }
        this.powerCalculator.setLevel(level);

        double speed = notification.getDouble(Keys.SPEED);
        // Distance only grows: a smaller reported value is ignored, so distance thresholds are
        // checked against the furthest point reached.
        this.lastDistance = Math.max(this.lastDistance, notification.getDouble(Keys.DISTANCE));

        // Slope is sent only in slope programs whose component supports it; every other case sends
        // a resistance power.
        if (this.component != null && this.component.supportsSlope() && this.isSlopeMode()) {
            double targetSlope = 0.0d;
            if (currentSegmentSlope >= 0.0d) {
                // Uphill slopes scale with difficulty: slope 5 at coefficient 120 becomes 6.0.
                targetSlope = (double) difficultyCoefficient * currentSegmentSlope / 100.0d;
            } else {
                // Downhill slopes scale inversely: slope -4 at coefficient 120 becomes 0.8 × -4 =
                // -3.2, and at 80 becomes 1.2 × -4 = -4.8.
                targetSlope = (((double) (200 - difficultyCoefficient) / 100.0d) * currentSegmentSlope);
            }
            this.sendSlopeValue(targetSlope);
        } else {
            int power = this.powerCalculator.calculatePower(speed);
            // POWER_SENT exists only when resistance was sent, never in the slope branch.
            notification.putInt(Keys.POWER_SENT, power);

            this.sendResistanceValue(power);
        }

        int powerToShow;
        // Measured power from the sensor wins. Otherwise the calculator's estimate is written
        // under POWER so the later reads of that key find a value.
        if (notification.containsKey(Keys.POWER)) {
            powerToShow = notification.getInt(Keys.POWER);
        } else {
            powerToShow = this.powerCalculator.calculatePowerToShow();
            notification.putInt(Keys.POWER, powerToShow);
        }

        notification.putDouble(Keys.SLOPE, currentSegmentSlope);
        notification.putDouble(Keys.SLOPE_NEXT, nextSegmentSlope);

        notification.putInt(Keys.THEORETICAL_POWER, desiredPower);
        notification.putInt(Keys.THEORETICAL_HEART_RATE, desiredHeartRate);

        notification.putInt(Keys.NEXT_SEGMENT_POWER, nextSegmentPower);

        // Every shown power value feeds the normalized power calculator, whose returned value is
        // reported.
        double normalizedPower = this.normalizedPowerCalculator.addPowerValue((double) powerToShow);
        notification.putDouble(Keys.NORMALIZED_POWER, normalizedPower);

        // Heart rate zone.
        int heartRate = notification.getInt(Keys.HEART_RATE);
        // Zones are looked up for the user id in default shared preferences; the id falls back to
        // 0 when it is not stored.
        HeartRateZoneHelper hh = HeartRateZoneHelper.getInstance(this.context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
        long id = sp.getLong(Constants.SharedPreferences.USER_ID, 0L);
        HeartRateZone hz = hh.getHeartRateZoneEnclosingValue(heartRate, id);
        if (hz != null) {
            notification.putString(Keys.HR_ZONE, hz.getName());
            notification.putString(Keys.HR_ZONE_COLOR, hz.getColor());
        }

        // Power zone.
        PowerZone pz = PowerZoneHelper.getInstance(this.context).getPowerZoneEnclosingValue(powerToShow, id);
        if (pz != null) {
            notification.putString(Keys.POWER_ZONE, pz.getName());
            notification.putString(Keys.POWER_ZONE_COLOR, pz.getColor());
        }

        int remainingSeconds;
        // Time mode: remaining time is totalSeconds minus samples, clamped at 0. With thresholds
        // 120 and 300, at sample 150 the total left is 150 and the segment left is 300 - 150 =
        // 150.
        if (this.isTimeMode()) {
            notification.putDouble(Keys.REMAINING_DISTANCE, 0.0d);
            remainingSeconds = Math.max(0, this.totalSeconds - this.sampleCount);
            notification.putInt(Keys.REMAINING_TIME, remainingSeconds);

            int thresholdSeconds = 0;
            if (this.thresholdSeconds != null && this.currentSegmentIndex >= 0 && this.currentSegmentIndex < this.thresholdSeconds.length) {
                thresholdSeconds = this.thresholdSeconds[this.currentSegmentIndex];
            }

            notification.putInt(Keys.REMAINING_TIME_SEGMENT, Math.max(0, thresholdSeconds - this.sampleCount));
        }

        // Distance mode: remaining values are not clamped. With thresholds 1000 and 2500 and
        // lastDistance 1200 on segment 1, the total left is 1300 and the segment left is 1300.
        if (this.isDistanceMode()) {
            notification.putDouble(Keys.REMAINING_TIME, 0.0d);
            remainingSeconds = 0;
            notification.putInt(Keys.REMAINING_TIME, remainingSeconds);

            int thresholdMeters = 0;
            if (this.thresholdMeters != null && this.currentSegmentIndex >= 0 && this.currentSegmentIndex < this.thresholdMeters.length) {
                thresholdMeters = this.thresholdMeters[this.currentSegmentIndex];
            }

            notification.putDouble(Keys.REMAINING_DISTANCE, this.totalDistance - this.lastDistance);
            notification.putDouble(Keys.REMAINING_DISTANCE_SEGMENT, thresholdMeters - this.lastDistance);
        }

        // POWER is set by this point: either from the sensor or from calculatePowerToShow.
        this.power30sBuffer.add(notification.getInt(Keys.POWER));
        this.power3sBuffer.add(notification.getInt(Keys.POWER));

        notification.putDouble(Keys.AVERAGE_POWER_30S, this.power30sBuffer.getAverage());
        notification.putDouble(Keys.AVERAGE_POWER_3S, this.power3sBuffer.getAverage());

        int cadence = notification.getInt(Keys.CADENCE);
        this.maxCadence = Math.max(this.maxCadence, cadence);
        this.maxHeartRate = Math.max(this.maxHeartRate, heartRate);

        // A heart rate of 0 means no reading, so it is kept out of the minimum. It cannot raise
        // the maximum.
        if (heartRate > 0) {
            this.minHeartRate = Math.min(this.minHeartRate, heartRate);
        }

        this.maxPower = Math.max(this.maxPower, powerToShow);
        this.maxSpeed = Math.max(this.maxSpeed, speed);

        this.sumCadence += (long) cadence;
        this.sumHeartRate += (long) heartRate;
        this.sumPower += (long) powerToShow;
        this.sumSpeed += speed;

        notification.putInt(Keys.MAX_CADENCE, this.maxCadence);
        notification.putInt(Keys.MAX_HEART_RATE, this.maxHeartRate);
        notification.putInt(Keys.MAX_POWER, this.maxPower);
        notification.putDouble(Keys.MAX_SPEED, this.maxSpeed);

        // sampleCount was incremented at entry, so each division here is by at least 1.
        notification.putDouble(Keys.AVERAGE_CADENCE, (double) this.sumCadence / (double) this.sampleCount);
        notification.putDouble(Keys.AVERAGE_HEART_RATE, (double) this.sumHeartRate / (double) this.sampleCount);
        notification.putDouble(Keys.AVERAGE_POWER, (double) this.sumPower / (double) this.sampleCount);
        notification.putDouble(Keys.AVERAGE_SPEED, this.sumSpeed / (double) this.sampleCount);

        notification.putInt(Keys.CALORIES, this.caloriesCalculator.calculateCalories((double) powerToShow));
        // Energy is the power sum over 1000, rounded: 3600 samples at 200 give 720000 / 1000 =
        // 720.
        notification.putInt(Keys.ENERGY, (int) Math.round((double) this.sumPower / 1000.0d));

        // No valid heart rate received yet is reported as 0.
        int minHeartRate = this.minHeartRate == Integer.MAX_VALUE ? 0 : this.minHeartRate;
        notification.putInt(Keys.MIN_HR, minHeartRate);

        // Zone counter: zones A, A, B, none give 1, 2, 1, 0. A first zone after none starts at 1.
        if (this.oldHrZone != null && hz != null && !this.oldHrZone.equals(hz)) {
            this.secondsInZone = 1;
        } else if (this.oldHrZone == null && hz != null) {
            this.secondsInZone = 1;
        } else if (hz != null) {
            this.secondsInZone++;
        } else {
            this.secondsInZone = 0;
        }

        notification.putInt(Keys.TIME_IN_ZONE, this.secondsInZone);
        this.oldHrZone = hz;

        // Heart rates as a percentage of the profile maximum, forced to 0 when that maximum is 0
        // to avoid dividing by zero. Minimum 120 against profile 190 gives about 63.16.
        double profileMaxHeartRate = (double) this.parameters.getMaxHeartRate();

        double minHeartRateOverProfileValue;
        double maxHeartRateOverProfileValue;
        double insHeartRateOverProfileValue;

        if (profileMaxHeartRate == 0.0d) {
            minHeartRateOverProfileValue = 0.0d;
        } else {
            minHeartRateOverProfileValue = (double) minHeartRate / profileMaxHeartRate * 100.0d;
        }

        if (profileMaxHeartRate == 0.0d) {
            maxHeartRateOverProfileValue = 0.0d;
        } else {
            maxHeartRateOverProfileValue = (double) maxHeartRate / profileMaxHeartRate * 100.0d;
        }

        if (profileMaxHeartRate == 0.0d) {
            insHeartRateOverProfileValue = 0.0d;
        } else {
            insHeartRateOverProfileValue = (double) heartRate / profileMaxHeartRate * 100.0d;
        }

        notification.putDouble(Keys.MIN_HR_OVER_PROFILE_HR, minHeartRateOverProfileValue);
        notification.putDouble(Keys.MAX_HR_OVER_PROFILE_HR, maxHeartRateOverProfileValue);
        notification.putDouble(Keys.INS_HR_OVER_PROFILE_HR, insHeartRateOverProfileValue);

        // Out of range.
        int ttype = this.trainer.getType();
        int dfuStatus = this.component.getOutOfRange();
        // For other trainer types, type 0 on a non ANT FE and non BTLE trainer checks bounds from
        // the calculator. A type 0 ANT FE or BTLE trainer passes the component status through, and
        // every other type reports 0.
        if (ttype != 2) {
            int min = this.powerCalculator.getMinPower(speed);
            int max = this.powerCalculator.getMaxPower(speed);
            boolean checkValues = false;

            // Bounds are checked only when the component reports status 1 or 2.
            if (dfuStatus == 1 || dfuStatus == 2) {
                checkValues = true;
            }

            if (ttype == 0) {
                if (this.parameters.getTrainerSensorType() != Constants.SensorType.ANT_FE &&
                        this.parameters.getTrainerSensorType() != Constants.SensorType.BTLE_TRAINER) {
                    if (checkValues) {
                        // Here power below the minimum gives 2 and above the maximum gives 1.
                        // Power within bounds leaves OUT_OF_RANGE unset in the Bundle.
                        if (powerToShow < min) {
                            notification.putInt(Keys.OUT_OF_RANGE, 2);
                        } else if (powerToShow > max) {
                            notification.putInt(Keys.OUT_OF_RANGE, 1);
                        }
                    } else {
                        notification.putInt(Keys.OUT_OF_RANGE, 0);
                    }
                } else {
                    notification.putInt(Keys.OUT_OF_RANGE, dfuStatus);
                }
            } else {
                notification.putInt(Keys.OUT_OF_RANGE, 0);
            }
        } else {
            if (this.parameters.getTrainerSensorType() != Constants.SensorType.ANT_FE &&
                    this.parameters.getTrainerSensorType() != Constants.SensorType.BTLE_TRAINER) {
                int power = notification.getInt(Keys.POWER);
                int theoreticalPower = notification.getInt(Keys.THEORETICAL_POWER);
                int outOfRange = 0;
                if (power < theoreticalPower) {
                    outOfRange = 1;
                } else {
                    if (power > theoreticalPower) {
                        outOfRange = 2;
                    }
                }
                notification.putInt(Keys.OUT_OF_RANGE, outOfRange);
            } else {
                notification.putInt(Keys.OUT_OF_RANGE, dfuStatus);
            }
        }

        // The same Bundle instance is handed to the listener on the main thread after all keys are
        // written.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSampleCollected(notification);
                }
            }
        });
    }

    @Override
    public void onIncomingDataNotificationFailed(boolean resume) {
        // Passed straight to the component, which must already exist.
        this.component.onIncomingDataNotificationFailed(resume);
    }

    @Override
    public void pauseTraining() {
        if (this.component != null) {
            this.component.pauseTraining();
        }

        // Pausing stops elapsedSeconds in the monitor. sampleCount depends only on samples
        // arriving.
        this.paused = true;
    }

    @Override
    public void resumeTraining() {
        if (this.component != null) {
            this.component.resumeTraining();
        }

        this.paused = false;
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

    /**
     * Notifies the current segment and starts monitoring the segment transitions.
     */
    private void startDriver() {
        // Posts the starting segment index, then sends the first monitor message, which
        // reschedules itself from then on.
        notifySegmentChanged();
        this.driverHandler.obtainMessage(ProgramModeDriverHandler.WHAT_TRANSITION_MONITOR).sendToTarget();
    }

    @Override
    public void startTraining() {
        if (this.component != null) {
            this.component.startTraining();
        }

        // Cleared so a stop before the last segment ends reports false to onProgramTerminated.
        this.regularStop = false;
        this.startDriver();
    }

    @Override
    public void stopTraining() {
        // Reached both from the caller and from the monitor on the driver thread. Termination is
        // posted once, then the thread is quit and the sensors stopped.
        this.notifyStopOnlyOnce();
        this.stopDriver();
        if (this.component != null) {
            this.component.stopTraining();
        }
    }

    @Override
    public boolean isPaused() {
        // Reports the component's pause state, not the paused field, and false when there is no
        // component.
        return this.component != null ? this.component.isPaused() : false;
    }

    @Override
    public long getSecondsSinceLastNonNullSpeeed() {
        if (this.component != null) {
            return this.component.getSecondsSinceLastNonNullSpeeed();
        }

        return 0L;
    }

    @Override
    public void resetSecondsSinceLastNonNullSpeed() {
        if (this.component != null) {
            this.component.resetSecondsSinceLastNonNullSpeed();
        }
    }

    /**
     * Builds cumulative end thresholds per segment. In time mode, durations 1.5 and 2 minutes give
     * 90 and 210 with totalSeconds 210. In distance mode, 500 m and 700 m give 500 and 1200. Only
     * the array for the current mode is filled; the other stays zero.
     */
    private void initialize(List<Program.Segment> segments) {
        this.totalSeconds = 0;
        this.initialized = true;

        int size = segments.size();
        this.thresholdSeconds = new int[size];
        this.thresholdMeters = new int[size];
        int lastThreshold = 0;
        int lastThresholdMeters = 0;

        for (int i = 0; i < size; ++i) {
            Program.Segment segment = segments.get(i);
            if (this.isTimeMode()) {
                // Each addition is truncated to whole seconds, so a 0.75-minute segment adds 45.
                lastThreshold = (int) ((double) lastThreshold + (segment.getDuration() * 60.0d));
                this.thresholdSeconds[i] = lastThreshold;
                this.totalSeconds = (int) ((double) this.totalSeconds + (segment.getDuration() * 60.0d));
            } else if (this.isDistanceMode()) {
                lastThresholdMeters = lastThresholdMeters + segment.getDistance();
                this.thresholdMeters[i] = lastThresholdMeters;
                this.totalDistance = this.totalDistance + segment.getDistance();
            }
        }
    }

    /**
     * Synchronized because both the main thread and the driver thread can call it; alreadyNotified
     * keeps onProgramTerminated to a single post.
     */
    private synchronized void notifyStopOnlyOnce() {
        if (!this.alreadyNotified) {
            this.alreadyNotified = true;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProgramTerminated(regularStop);
                    }
                }
            });
        }
    }

    private void stopDriver() {
        if (this.driver != null) {
            // quit drops pending messages, including the self-rescheduled monitor message, which
            // ends the tick loop.
            this.driver.quit();
        }
    }

    /**
     * Posts the {@link DriverListener#onSegmentChanged(int)} on the
     * main thread.
     */
    private void notifySegmentChanged() {
        // currentSegmentIndex is read when the runnable runs on the main thread, not when it is
        // posted.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSegmentChanged(currentSegmentIndex);
                }
            }
        });
    }

    private int getProgramType() {
        // With no listener the type is 0, which counts as a time and power program.
        return this.listener != null ? this.listener.getProgramType() : 0;
    }

    /**
     * Program types: 0 time/power, 1 distance/power, 2 distance/slope, 3 time/slope, 4
     * distance/slope, 5 time/FTP.
     */
    private boolean isTimeMode() {
        int type = this.getProgramType();
        return type == 0 || type == 3 || type == 5;
    }

    private boolean isDistanceMode() {
        int type = this.getProgramType();
        return type == 1 || type == 4 || type == 2;
    }

    /**
     * True for types 0 and 1, the power programs measured by time or by distance.
     */
    private boolean isPowerMode() {
        int type = this.getProgramType();
        return type == 0 || type == 1;
    }

    private boolean isSlopeMode() {
        int type = this.getProgramType();
        return type == 3 || type == 4 || type == 2;
    }

    private boolean isFtpMode() {
        return this.getProgramType() == 5;
    }

    /**
     * Without a component, no value reaches the trainer.
     */
    private void sendResistanceValue(int resistance) {
        if (this.component != null) {
            this.component.sendResistanceValue(resistance);
        }
    }

    private void sendSlopeValue(double slope) {
        if (this.component != null) {
            this.component.sendSlopeValue(slope);
        }
    }

    /**
     * {@link Fragment}'s listener interface.
     */
    public interface DriverListener extends Driver.DriverListener {
        /**
         * Called when the driver switches to the next segment.
         *
         * @param nextIndex the index of the next segment.
         */
        void onSegmentChanged(int nextIndex);

        /**
         * Called when the training stops (by pressing the stop
         * button or when no more segments are available).
         *
         * @param regularStop flag indicating the training stopped
         *                    because the last segment gracefully
         *                    ended.
         */
        void onProgramTerminated(boolean regularStop);

        /**
         * @return the segments.
         */
        List<Program.Segment> getSegments();

        /**
         * @return the difficulty coefficient (percentage).
         */
        int getDifficultyCoefficient();

        /**
         * @return the level.
         */
        int getLevel();

        /**
         * @return the program identifier.
         */
        int getProgramType();

        /**
         * @return the ftp value.
         */
        int getFtp();
    }

    /**
     * Android handler for the driver.
     */
    private static class ProgramModeDriverHandler extends Handler {
        /**
         * Id for message checking transition between segments.
         */
        static final int WHAT_TRANSITION_MONITOR = 0;

        /**
         * The fragment associated with the driver.
         */
        private final WeakReference<ProgramModeDriverFragment> reference;

        /**
         * Constructor.
         *
         * @param f the fragment associated with the driver.
         * @see Handler#Handler(Looper)
         */
        ProgramModeDriverHandler(ProgramModeDriverFragment f, Looper l) {
            // Bound to the driver thread's looper, so handleMessage runs there rather than on the
            // main thread.
            super(l);
            // The weak reference lets the fragment be collected while messages are still queued.
            // handleMessage then returns early.
            this.reference = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            ProgramModeDriverFragment driver = this.reference.get();
            if (driver == null) {
                return;
            }

            switch (msg.what) {
                case WHAT_TRANSITION_MONITOR: {
                    // Rescheduled before the pause check, so the monitor keeps polling every
                    // INTERVAL_SEGMENT_CHECK while paused but counts nothing.
                    this.sendMessageDelayed(this.obtainMessage(WHAT_TRANSITION_MONITOR), INTERVAL_SEGMENT_CHECK);
                    if (driver.paused) {
                        return;
                    }

                    // check if a new segment has been reached and if
                    // so notify it.
                    synchronized (driver.lock) {
                        // elapsedSeconds counts ticks taken while not paused.
                        ++driver.elapsedSeconds;

                        if (driver.isTimeMode()) {
                            // check if the elapsed seconds exceeded the current threshold
                            // if not pause until the next second.
                            if (driver.currentSegmentIndex < 0 || driver.currentSegmentIndex >= driver.thresholdSeconds.length) {
                                Logging.warning("---> anomalia EMASD-235!!!");
                                driver.regularStop = true;
                                driver.stopTraining();
                                return;
                            }

                            int threshold = driver.thresholdSeconds[driver.currentSegmentIndex];

                            // With thresholds 90 and 210, tick 90 moves to segment 1. Tick 210
                            // moves the index to 2, which equals the array length, so training
                            // stops with regularStop true.
                            if (driver.elapsedSeconds >= threshold) {
                                // increase the segment index by one and check whether there are no other
                                // segments to run.
                                if (++driver.currentSegmentIndex >= driver.thresholdSeconds.length) {
                                    // notify the training is over and return.
                                    driver.regularStop = true;
                                    driver.stopTraining();
                                    return;
                                }

                                // notify the segment changed.
                                driver.notifySegmentChanged();
                            }
                        } else if (driver.isDistanceMode()) {
                            // An index outside the array again ends the program as a regular stop,
                            // after the same warning.
                            if (driver.currentSegmentIndex < 0 || driver.currentSegmentIndex >= driver.thresholdSeconds.length) {
                                Logging.warning("---> anomalia EMASD-235!!!");
                                driver.regularStop = true;
                                driver.stopTraining();
                                return;
                            }

                            int threshold = driver.thresholdMeters[driver.currentSegmentIndex];

                            // Distance segments end once the furthest distance recorded by
                            // onSampleCollected reaches the cumulative threshold.
                            if (driver.lastDistance >= threshold) {
                                // increase the segment index by one and check whether there are no other
                                // segments to run.
                                if (++driver.currentSegmentIndex >= driver.thresholdSeconds.length) {
                                    // notify the training is over and return.
                                    driver.regularStop = true;
                                    driver.stopTraining();
                                    return;
                                }

                                // notify the segment changed.
                                driver.notifySegmentChanged();
                            }
                        }
                    }
                }
            }
        }
    }
}

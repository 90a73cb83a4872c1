/*
 * Runs a Conconi test as a retained fragment that owns a background HandlerThread, whose handler
 * walks through timed phases and sets the target cadence. A SensorDriverComponent, created in
 * initialize, sends its sensor callbacks back to this fragment. Each sample gets the target
 * cadence, the power values and the running maxima, averages and heart-rate ratios before it is
 * handed to the attached listener. Every listener callback is posted to the main looper and
 * dropped if no listener is attached. Calls must come in order: onCreate starts the thread,
 * initialize creates the component, startTraining sends the first phase message, and stopTraining
 * or onDestroy quits the thread.
 */
package com.torritix.myetraining.driver.conconitest;

import android.annotation.SuppressLint;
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
import com.torritix.myetraining.driver.component.DriverComponent;
import com.torritix.myetraining.driver.component.SensorDriverComponent;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.evaluator.ConconiTestEvaluator;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * The driver fragment for a Conconi test.
 */
@SuppressWarnings({"JavaDoc", "FieldCanBeLocal"})
public class ConconiTestDriverFragment extends Fragment implements Driver, Driver.DriverListener {

    // Phase values are sent to the listener through onPhaseUpdated as each handler stage begins.
    public static class Phase {
        public static final int NONE = 0;
        public static final int FIRST = 1;
        public static final int SECOND = 2;
        public static final int THIRD_FIRST_HALF = 3;
        public static final int THIRD_SECOND_HALF = 4;
        public static final int FOURTH = 5;

        /**
         * Private constructor so the constant holder cannot be instantiated.
         */
        private Phase() {
        }

    }

    /**
     * The listener for this fragment.
     */
    public interface DriverListener extends Driver.DriverListener {

        void onTestTerminated();

        void onPhaseUpdated(int phase);

    }

    // 900000 ms is 15 minutes, the delay between the first-phase message and the second-phase
    // message.
    private static final long FIRST_PHASE_DURATION = 900000;

    // 240000 ms is 4 minutes with a target cadence of 0 before the second half of the third phase
    // starts.
    private static final long THIRD_PHASE_FIRST_HALF_DURATION = 240000;

    // 240000 ms is 4 minutes at THIRD_PHASE_SECOND_HALF_FC before the fourth phase starts.
    private static final long THIRD_PHASE_SECOND_HALF_DURATION = 240000;

    private static final int FOURTH_PHASE_START_FC = 60;

    private static final int SECOND_PHASE_START_FC = 60;

    // The second phase ends when the cadence reaches this value: from 60 that takes 30 one-step
    // increments, 30 × 30 s = 15 minutes.
    private static final int SECOND_PHASE_END_FC = 90;

    private static final int THIRD_PHASE_SECOND_HALF_FC = 60;

    // 30000 ms (30 s) between one-step cadence increments in the second phase.
    private static final long INTERVAL_FC_INCREMENT_SECOND_PHASE = 30000;

    // 24000 ms (24 s) between one-step cadence increments in the fourth phase, which has no upper
    // limit.
    private static final long INTERVAL_FC_INCREMENT_FOURTH_PHASE = 24000;

    // Handles the phase messages on the driver thread's looper. Each handled message schedules the
    // next one, so the phases form one self-sustaining chain that runs until the looper quits.
    private static class ConconiTestDriverHandler extends Handler {

        static final int WHAT_FIRST_PHASE = 0;

        static final int WHAT_SECOND_PHASE = 1;

        static final int WHAT_SECOND_PHASE_INCREMENTOR = 2;

        static final int WHAT_THIRD_PHASE_FIRST_HALF = 3;

        static final int WHAT_THIRD_PHASE_SECOND_HALF = 4;

        static final int WHAT_FOURTH_PHASE = 5;

        static final int WHAT_FOURTH_PHASE_INCREMENTOR = 6;

        /**
         * Held weakly so that pending delayed messages do not keep the fragment alive. Once the
         * fragment is collected, handleMessage returns without scheduling anything, which ends the
         * chain.
         */
        private final WeakReference<ConconiTestDriverFragment> reference;

        ConconiTestDriverHandler(ConconiTestDriverFragment ref, Looper looper) {
            super(looper);

            this.reference = new WeakReference<>(ref);
        }

        @Override
        @SuppressWarnings({"ConstantConditions", "ReturnOfNull"})
        public void handleMessage(Message msg) {
            final ConconiTestDriverFragment fragment = reference.get();
            if (fragment == null) {
                return;
            }
            // Codes not listed here fall through and are ignored.
            switch (msg.what) {
                case WHAT_FIRST_PHASE:
                    Logging.info("Avviata la prima fase del test Conconi");
                    fragment.notifyPhase(Phase.FIRST);
                    // The first phase only announces itself and waits, leaving the target cadence
                    // at its current value.
                    sendMessageDelayed(obtainMessage(WHAT_SECOND_PHASE), FIRST_PHASE_DURATION);
                    break;
                case WHAT_FOURTH_PHASE:
                    Logging.info("Avviata la quarta fase del test Conconi");
                    fragment.fixedCadence = FOURTH_PHASE_START_FC;
                    fragment.notifyPhase(Phase.FOURTH);
                    // Cadence restarts at 60 and then rises by one every 24 s. For example, after
                    // 2 minutes there have been 5 increments, giving 65.
                    sendMessageDelayed(obtainMessage(WHAT_FOURTH_PHASE_INCREMENTOR), INTERVAL_FC_INCREMENT_FOURTH_PHASE);
                    break;
                case WHAT_FOURTH_PHASE_INCREMENTOR:
                    // Never capped: this keeps rising and rescheduling until stopTraining or
                    // onDestroy quits the driver thread.
                    fragment.fixedCadence++;
                    sendMessageDelayed(obtainMessage(WHAT_FOURTH_PHASE_INCREMENTOR), INTERVAL_FC_INCREMENT_FOURTH_PHASE);
                    break;
                case WHAT_SECOND_PHASE:
                    Logging.info("Avviata la seconda fase del test Conconi");
                    fragment.fixedCadence = SECOND_PHASE_START_FC;
                    fragment.notifyPhase(Phase.SECOND);
                    sendMessageDelayed(obtainMessage(WHAT_SECOND_PHASE_INCREMENTOR), INTERVAL_FC_INCREMENT_SECOND_PHASE);
                    break;
                case WHAT_SECOND_PHASE_INCREMENTOR:
                    fragment.fixedCadence++;
                    // The increment happens before the check. At 89 the next message raises the
                    // cadence to 90, which fails the check, so the third phase starts.
                    if (fragment.fixedCadence < SECOND_PHASE_END_FC) {
                        sendMessageDelayed(obtainMessage(WHAT_SECOND_PHASE_INCREMENTOR), INTERVAL_FC_INCREMENT_SECOND_PHASE);
                    } else {
                        // Sent with no delay, so the third phase begins as soon as the looper
                        // processes it.
                        obtainMessage(WHAT_THIRD_PHASE_FIRST_HALF).sendToTarget();
                    }
                    break;
                case WHAT_THIRD_PHASE_FIRST_HALF:
                    fragment.notifyPhase(Phase.THIRD_FIRST_HALF);
                    Logging.info("Avviata la terza fase del test Conconi");
                    // A target of 0 is written into each sample during this 4-minute interval.
                    fragment.fixedCadence = 0;
                    sendMessageDelayed(obtainMessage(WHAT_THIRD_PHASE_SECOND_HALF), THIRD_PHASE_FIRST_HALF_DURATION);
                    break;
                case WHAT_THIRD_PHASE_SECOND_HALF:
                    fragment.notifyPhase(Phase.THIRD_SECOND_HALF);
                    fragment.fixedCadence = THIRD_PHASE_SECOND_HALF_FC;
                    sendMessageDelayed(obtainMessage(WHAT_FOURTH_PHASE), THIRD_PHASE_SECOND_HALF_DURATION);
                    break;
            }
        }

    }

    // Stored by initialize. createPowerCalculator and createTrainingEvaluator read it, so both
    // need initialize to have run first.
    private Context context;

    @SuppressWarnings("FieldCanBeLocal")
    private DriverListener listener;

    private Trainer trainer;

    private Parameters parameters;

    private PowerCalculator powerCalculator;

    private CaloriesCalculator caloriesCalculator;

    private NormalizedPowerCalculator normalizedPowerCalculator;

    // Guarded by this object's lock. It makes onTestTerminated fire once per run and is reset by
    // startTraining.
    private boolean alreadyNotified;

    // Started in onCreate and quit by stopTraining and onDestroy. HandlerThread.quit discards
    // queued messages, so pending phase transitions never run after that.
    private HandlerThread driver;

    private Handler driverHandler;

    private DriverComponent component;

    private boolean debugFastMode;

    // Bound to the main looper so that listener callbacks reach the UI thread whatever thread
    // raised them.
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Target cadence written by the phase handler and copied into each sample as CADENCE_TARGET.
    private int fixedCadence;

    // MAX_VALUE acts as a sentinel meaning no positive heart rate has been seen yet.
    private int minHeartRate = Integer.MAX_VALUE;

    private int maxHeartRate;

    private int maxCadence;

    private int maxPower;

    private double maxSpeed;

    // These sums, divided by sampleCount, give the averages reported in each sample.
    private long sumHeartRate;

    private long sumCadence;

    private long sumPower;

    private double sumSpeed;

    private int sampleCount;

    // Called from the driver thread, so the listener call is moved to the main thread.
    private void notifyPhase(final int phase) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPhaseUpdated(phase);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the user refuses to enable Bluetooth, the host activity is closed because the test
        // cannot run without it.
        if (requestCode == DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), R.string.message_bluetooth_mandatory, Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // After the location permission request returns, the same Bluetooth check as in
        // onActivityCreated runs. The prompt appears only if the belt or trainer uses Bluetooth,
        // an adapter exists, and it is disabled.
        if (requestCode == DriverComponent.ENABLE_LOCATION_REQUEST_ID) {
            Parameters parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (parameters != null
                    && (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH
                    || parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH
                    || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER)
                    && adapter != null
                    && !adapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
            }
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs only on first creation; with saved state the permission and Bluetooth prompts are
        // skipped.
        if (savedInstanceState == null) {
            String[] permissions = new String[]{
                    Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
                    Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName(),
            };
            // Without location permission, the Bluetooth check is deferred to
            // onRequestPermissionsResult.
            if (!Utils.getInstance(getActivity()).hasPermissions(permissions)) {
                requestPermissions(permissions, DriverComponent.ENABLE_LOCATION_REQUEST_ID);
            } else {
                Parameters parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                if (parameters != null
                        && (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH
                        || parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH
                        || parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER)
                        && adapter != null
                        && !adapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement this fragment's DriverListener, not only the base
        // Driver.DriverListener, to receive events.
        if (context instanceof DriverListener) {
            listener = (DriverListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes, so onCreate does not run again and
        // the driver thread and phase chain keep going.
        setRetainInstance(true);

        driver = new HandlerThread("ConconiDriver");
        driver.start();
        // The handler is bound to the new thread's looper, so handleMessage and every fixedCadence
        // change run off the main thread.
        driverHandler = new ConconiTestDriverHandler(this, driver.getLooper());
    }

    @Override
    public PowerCalculator createPowerCalculator() {
        return Utils.getInstance(context)
                .getPowerCalculatorFactory(trainer, parameters)
                .createConconiTestPowerCalculator();
    }

    @Override
    public void initialize(Context context) {
        this.context = context;

        trainer = getArguments().getParcelable(Constants.Extras.TRAINER);
        parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);

        // Recreated on every initialize, which also clears the calculators' internal state.
        powerCalculator = createPowerCalculator();
        caloriesCalculator = CaloriesCalculator.Factory.INSTANCE.newInstance(parameters);
        normalizedPowerCalculator = NormalizedPowerCalculator.Factory.INSTANCE.newInstance();

        // State is saved before the old component is stopped and destroyed, so the replacement can
        // continue from it. On the first call the bundle is null.
        Bundle bundle = component != null ? component.saveState() : null;
        if (component != null) {
            component.stopTraining();
            component.onDestroy();
        }

        User user = getArguments().getParcelable(Constants.Extras.USER);
        int historyType = getArguments().getInt(Constants.Extras.HISTORY_TYPE);
        component = new SensorDriverComponent(user, parameters, historyType);
        component.initialize(context);
        component.restoreState(bundle);
        // The component sends its sensor callbacks to this fragment, which enriches or forwards
        // them.
        component.setDriverListener(this);
    }

    @Override
    public Evaluator createTrainingEvaluator(HistoryRecord historyRecord) {
        User user = getArguments().getParcelable(Constants.Extras.USER);

        return new ConconiTestEvaluator(historyRecord, user, context);
    }

    @Override
    public void onDetach() {
        // Runnables already queued on the main looper check for null, so callbacks after detaching
        // are dropped.
        listener = null;

        super.onDetach();
    }

    @Override
    public boolean isWaitingForData() {
        // No null check, so this requires initialize to have created the component.
        return component.isWaitingForData();
    }

    @Override
    public void onDestroy() {
        stopDriver();
        if (component != null) {
            component.stopTraining();
            component.onDestroy();
        }

        super.onDestroy();
    }

    private void stopDriver() {
        driver.quit();
    }

    @Override
    public void onConnectionStarted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnectionStarted();
                }
            }
        });
    }

    // Synchronized so that concurrent stop requests post onTestTerminated only once per run.
    private synchronized void notifyStopOnlyOnce() {
        if (!alreadyNotified) {
            alreadyNotified = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTestTerminated();
                    }
                }
            });
        }
    }

    @Override
    public void onIncomingData(final boolean successful) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIncomingData(successful);
                }
            }
        });
    }

    @Override
    public boolean mustRequestPowerOffset() {
        return component != null ? component.mustRequestPowerOffset() : false;
    }

    @Override
    public void setPowerOffset(int powerOffset) {
        if (component != null) {
            component.setPowerOffset(powerOffset);
        }
    }

    @Override
    public boolean isPowerCtf() {
        return component != null ? component.isPowerCtf() : false;
    }

    // Each sample gets the target cadence, the power values and the running statistics, and is
    // then posted to the listener.
    @Override
    public void onSampleCollected(final Bundle data) {
        // Incremented first, so the averages below never divide by zero.
        sampleCount++;
        double speed = data.getDouble(Keys.SPEED);
        data.putInt(Keys.CADENCE_TARGET, fixedCadence);

        // Power derived from speed is sent to the trainer as resistance and recorded as
        // POWER_SENT.
        int powerSent = powerCalculator.calculatePower(speed);
        data.putInt(Keys.POWER_SENT, powerSent);
        sendResistanceValue(powerSent);

        // Measured power in the sample takes priority; otherwise the calculator's displayed power
        // is used.
        int power = data.containsKey(Keys.POWER) ? data.getInt(Keys.POWER) : powerCalculator.calculatePowerToShow();
        data.putInt(Keys.POWER, power);

        double normalizedPower = normalizedPowerCalculator.addPowerValue(power);
        data.putDouble(Keys.NORMALIZED_POWER, normalizedPower);

        // Bundle.getInt returns 0 for absent keys, so missing cadence or heart rate count as 0 in
        // the maxima and sums.
        int cadence = data.getInt(Keys.CADENCE);
        int heartRate = data.getInt(Keys.HEART_RATE);
        maxCadence = Math.max(maxCadence, cadence);
        maxHeartRate = Math.max(maxHeartRate, heartRate);
        // Zero readings are kept out of the minimum but still count in the sum. For example,
        // readings 0, 120 and 130 give a minimum of 120 and an average of 250/3 ≈ 83.3.
        if (heartRate > 0) {
            minHeartRate = Math.min(minHeartRate, heartRate);
        }
        maxPower = Math.max(maxPower, power);
        maxSpeed = Math.max(maxSpeed, speed);
        sumCadence += cadence;
        sumHeartRate += heartRate;
        sumPower += power;
        sumSpeed += speed;

        data.putInt(Keys.MAX_CADENCE, maxCadence);
        data.putInt(Keys.MAX_HEART_RATE, maxHeartRate);
        data.putInt(Keys.MAX_POWER, maxPower);
        data.putDouble(Keys.MAX_SPEED, maxSpeed);
        data.putDouble(Keys.AVERAGE_CADENCE, sumCadence / (double) sampleCount);
        data.putDouble(Keys.AVERAGE_HEART_RATE, sumHeartRate / (double) sampleCount);
        data.putDouble(Keys.AVERAGE_POWER, sumPower / (double) sampleCount);
        data.putDouble(Keys.AVERAGE_SPEED, sumSpeed / (double) sampleCount);

        // Uses component without a null check, so samples require an initialized component.
        data.putInt(Keys.OUT_OF_RANGE, component.getOutOfRange());

        data.putInt(Keys.CALORIES, caloriesCalculator.calculateCalories((double) power));
        // The cumulative sum of per-sample power divided by 1000 and rounded. For example, 1500
        // samples at 200 give 300000, which reports as 300.
        data.putInt(Keys.ENERGY, (int) Math.round(sumPower / 1000.0));
        // no heart rate received yet: report 0 instead of the sentinel
        int shownMinHeartRate = minHeartRate == Integer.MAX_VALUE ? 0 : minHeartRate;
        data.putInt(Keys.MIN_HR, shownMinHeartRate);
        double profileMaxHr = parameters.getMaxHeartRate();
        // Percent of the profile's maximum heart rate, e.g. 150 against 190 gives about 78.9. A
        // profile value of 0 yields 0 instead of dividing by zero.
        data.putDouble(Keys.MIN_HR_OVER_PROFILE_HR, profileMaxHr == 0.0 ? 0.0 : shownMinHeartRate / profileMaxHr * 100.0);
        data.putDouble(Keys.MAX_HR_OVER_PROFILE_HR, profileMaxHr == 0.0 ? 0.0 : maxHeartRate / profileMaxHr * 100.0);
        data.putDouble(Keys.INS_HR_OVER_PROFILE_HR, profileMaxHr == 0.0 ? 0.0 : heartRate / profileMaxHr * 100.0);

        // The same bundle object is handed to the listener after all keys are written.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSampleCollected(data);
                }
            }
        });
    }

    @Override
    public void onIncomingDataNotificationFailed(boolean bothFailed) {
        if (component != null) {
            component.onIncomingDataNotificationFailed(bothFailed);
        }
    }

    private void sendResistanceValue(int value) {
        if (component != null) {
            component.sendResistanceValue(value);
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

    // The flag is reset under the same lock used by notifyStopOnlyOnce, so a new run can report
    // termination again.
    @Override
    public void startTraining() {
        synchronized (this) {
            alreadyNotified = false;
        }
        // The component must be started before the phase chain, and it must not be null here.
        component.startTraining();
        // In debug mode the chain starts at the second half of the third phase, skipping the first
        // 34 minutes (15 + 15 + 4), and reaches the fourth phase 4 minutes later.
        if (!debugFastMode) {
            driverHandler.obtainMessage(ConconiTestDriverHandler.WHAT_FIRST_PHASE).sendToTarget();
        } else {
            driverHandler.obtainMessage(ConconiTestDriverHandler.WHAT_THIRD_PHASE_SECOND_HALF).sendToTarget();
        }
    }

    @Override
    public void stopTraining() {
        // The listener is notified first, then the thread quits, which drops any pending phase or
        // increment message.
        notifyStopOnlyOnce();
        stopDriver();

        if (component != null) {
            component.stopTraining();
        }
    }

    @Override
    public boolean isPaused() {
        return component != null ? component.isPaused() : false;
    }

    @Override
    public long getSecondsSinceLastNonNullSpeeed() {
        return component != null ? component.getSecondsSinceLastNonNullSpeeed() : 0;
    }

    @Override
    public void pauseTraining() {
    }

    @Override
    public void resumeTraining() {
    }

    @Override
    public void enableDebugMode() {
        // Read only in startTraining, so it must be set before the test starts.
        debugFastMode = true;
    }

    @Override
    public void resetSecondsSinceLastNonNullSpeed() {
        if (component != null) {
            component.resetSecondsSinceLastNonNullSpeed();
        }
    }

}

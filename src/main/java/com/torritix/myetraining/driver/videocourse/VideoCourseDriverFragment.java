/*
 * Runs a video-course training session as a retained fragment. initialize reads the arguments
 * bundle, builds the power, calories and normalized-power calculators, and replaces any earlier
 * SensorDriverComponent, carrying its saved state over. The component reports each sample through
 * onSampleCollected. That method reads slope, level and difficulty from the attached listener,
 * sends either a slope or a resistance to the trainer, and adds power, maxima, averages,
 * heart-rate percentages, calories and energy to the bundle before posting it to the listener on
 * the main thread. Most control methods simply forward to the component when one exists.
 */
package com.torritix.myetraining.driver.videocourse;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.evaluator.VideoCourseEvaluator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

public class VideoCourseDriverFragment extends Fragment implements Driver, Driver.DriverListener {

    /**
     * The host activity implements this to supply the course slope, level and difficulty
     * coefficient. onAttach adopts it only if the context implements it, so the listener may stay
     * null.
     */
    public interface DriverListener extends Driver.DriverListener {
        double getCurrentSlope();
        void calculateTrainerLevel(double slope);
        int getCurrentLevel();
        int getDifficultyCoefficient();
    }

    /**
     * Posts listener calls onto the main looper, whatever thread delivers the sample.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DriverComponent component;

    private DriverListener listener;

    private Parameters parameters;

    private PowerCalculator powerCalculator;

    private CaloriesCalculator caloriesCalculator;

    private NormalizedPowerCalculator normalizedPowerCalculator;

    private Context context;

    private Trainer trainer;

    private int maxCadence;

    private int maxHeartRate;

    /**
     * Integer.MAX_VALUE means no positive reading yet. onSampleCollected reports 0 until a real
     * heart rate arrives.
     */
    private int minHeartRate = Integer.MAX_VALUE;

    private int maxPower;

    /**
     * Counts every sample, including those with zero heart rate, and is the divisor for all four
     * averages.
     */
    private int sampleCount;

    private double maxSpeed;

    /**
     * Running totals for the averages. sumPower also yields ENERGY as sumPower / 1000.
     */
    private long sumCadence;

    private long sumHeartRate;

    private long sumPower;

    private double sumSpeed;

    @Override
    public PowerCalculator createPowerCalculator() {
        return Utils.getInstance(context).getPowerCalculatorFactory(trainer, parameters).createVideoCoursePowerCalculator();
    }

    @Override
    public Evaluator createTrainingEvaluator(HistoryRecord historyRecord) {
        // Requires arguments to be set, since getArguments is dereferenced without a check.
        final User user = getArguments().getParcelable(Constants.Extras.USER);
        return new VideoCourseEvaluator(historyRecord, user, context);
    }

    @Override
    public void enableDebugMode() {
        component.enableDebugMode();
    }

    @Override
    public void initialize(Context context) {
        this.context = context;

        parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);
        trainer = getArguments().getParcelable(Constants.Extras.TRAINER);
        powerCalculator = createPowerCalculator();
        caloriesCalculator = CaloriesCalculator.Factory.INSTANCE.newInstance(parameters);
        normalizedPowerCalculator =
                NormalizedPowerCalculator.Factory.INSTANCE.newInstance();

        // Stays null on the first call. On a later call, the old component's state is saved, then
        // it is stopped and destroyed before the replacement restores that state.
        Bundle state = null;
        if (component != null) {
            state = component.saveState();
            component.stopTraining();
            component.onDestroy();
        }

        final User user = getArguments().getParcelable(Constants.Extras.USER);
        final int historyType = getArguments().getInt(Constants.Extras.HISTORY_TYPE);
        component = new SensorDriverComponent(user, parameters, historyType);
        component.initialize(context);
        component.restoreState(state);
        component.setDriverListener(this);
    }

    @Override
    public boolean isWaitingForData() {
        return component.isWaitingForData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Checks run only on first creation, not when the activity is recreated.
        if (savedInstanceState == null) {
            String[] permissions = new String[]{
                    Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
                    Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName()};
            if (!Utils.getInstance(getActivity()).hasPermissions(permissions)) {
                // Returns here. The Bluetooth check then continues in onRequestPermissionsResult.
                requestPermissions(permissions, DriverComponent.ENABLE_LOCATION_REQUEST_ID);
                return;
            }

            Parameters parameters = null;
            if (getArguments() != null) {
                parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);
            }

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Asks to enable Bluetooth only if the belt or trainer uses BLUETOOTH or BTLE_TRAINER
            // and an adapter exists but is off. Devices with no adapter skip the request.
            if (parameters != null &&
                    ((parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                            parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH ||
                            parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) &&
                            adapter != null && !adapter.isEnabled())) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID:
                // Refusing Bluetooth finishes the activity. Any other result for this request is
                // ignored.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), R.string.message_bluetooth_mandatory,
                            Toast.LENGTH_LONG).show();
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
        if (requestCode == DriverComponent.ENABLE_LOCATION_REQUEST_ID) {
            // grantResults is not inspected, so the same Bluetooth check runs whether location was
            // granted or denied.
            final Parameters parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);

            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (parameters != null &&
                    ((parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                            parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH ||
                            parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) &&
                            adapter != null && !adapter.isEnabled())) {
                final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DriverListener) {
            listener = (DriverListener) context;
        }
    }

    @Override
    public void onConnectionStarted() {
        if (listener != null) {
            listener.onConnectionStarted();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the component and the running statistics across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        if (component != null) {
            // The component is stopped before it is destroyed, in the same order as in initialize.
            component.stopTraining();
            component.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onIncomingData(boolean isHeartRateIncluded) {
        if (listener != null) {
            listener.onIncomingData(isHeartRateIncluded);
        }
    }

    @Override
    public boolean mustRequestPowerOffset() {
        if (component != null) {
            return component.mustRequestPowerOffset();
        } else {
            return false;
        }
    }

    @Override
    public void setPowerOffset(int powerOffset) {
        if (component != null)
            component.setPowerOffset(powerOffset);
    }

    @Override
    public boolean isPowerCtf() {
        if (component != null) {
            return component.isPowerCtf();
        } else {
            return false;
        }
    }

    @Override
    public void onIncomingDataNotificationFailed(boolean isHeartRateIncluded) {
        if (component != null) {
            component.onIncomingDataNotificationFailed(isHeartRateIncluded);
        }
    }

    /**
     * Fills the incoming bundle in place with derived values, then hands that same bundle to the
     * listener.
     */
    @Override
    public void onSampleCollected(Bundle data) {
        sampleCount++;

        // Without a listener, these defaults apply: flat slope, level 0 and coefficient 100, which
        // leaves the slope unscaled.
        double slope = 0.0;
        int level = 0;
        int difficultyCoeff = 100;
        if (listener != null) {
            slope = listener.getCurrentSlope();
            if (trainer != null && trainer.getType() == 1) {
                double finalSlope = slope;
                // The level calculation for trainer type 1 runs later on the main thread, using
                // the slope captured at this point.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.calculateTrainerLevel(finalSlope);
                    }
                });
            }
            level = listener.getCurrentLevel();
            difficultyCoeff = listener.getDifficultyCoefficient();
        }
        data.putDouble(Keys.SLOPE, slope);
        // The calculator is given level, slope and coefficient before calculatePower or
        // calculatePowerToShow reads them.
        powerCalculator.setLevel(level);
        powerCalculator.setSlope(slope);
        powerCalculator.setDifficultyCoefficient(difficultyCoeff);

        double speed = data.getDouble(Keys.SPEED);
        int power;
        // A slope-capable trainer gets the scaled slope, and no power is calculated or put under
        // POWER_SENT. Example with difficulty 80: slope 5 gives 0.8 × 5 = 4.0, and slope -5 gives
        // 1.2 × -5 = -6.0. With difficulty 100, both are unchanged.
        if (component != null && component.supportsSlope()) {
            double finalSlope = slope;
            double slopeCoefficient;
            if (slope >= 0) {
                slopeCoefficient = (double) difficultyCoeff / 100.0;
            } else {
                slopeCoefficient = (200.0 - (double) difficultyCoeff) / 100.0;
            }
            sendSlopeValue(finalSlope * slopeCoefficient);
        } else {
            power = powerCalculator.calculatePower(speed);
            data.putInt(Keys.POWER_SENT, power);
            sendResistanceValue(power);
        }

        // Sensor-reported power wins. Otherwise the shown calculators return the value stored by
        // their last calculatePower call, which in the slope branch predates this sample.
        if (data.containsKey(Keys.POWER)) {
            power = data.getInt(Keys.POWER);
        } else {
            power = powerCalculator.calculatePowerToShow();
            Logging.verbose("Calcolata potenza: " + power);
            data.putInt(Keys.POWER, power);
        }
        double normalizedPower = normalizedPowerCalculator.addPowerValue((double) power);
        data.putDouble(Keys.NORMALIZED_POWER, normalizedPower);

        int cadence = data.getInt(Keys.CADENCE);
        int heartRate = data.getInt(Keys.HEART_RATE);

        maxCadence = Math.max(maxCadence, cadence);
        maxHeartRate = Math.max(maxHeartRate, heartRate);
        // Zero heart rates never lower the minimum, but they are still added to sumHeartRate
        // below.
        if(heartRate>0) {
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

        // sampleCount is at least 1 here because it was incremented on entry.
        data.putDouble(Keys.AVERAGE_CADENCE, sumCadence / (double) sampleCount);
        data.putDouble(Keys.AVERAGE_HEART_RATE, sumHeartRate / (double) sampleCount);
        data.putDouble(Keys.AVERAGE_POWER, sumPower / (double) sampleCount);
        data.putDouble(Keys.AVERAGE_SPEED, sumSpeed / (double) sampleCount);

        // Unlike other uses, component is not null-checked here.
        data.putInt(Keys.OUT_OF_RANGE, component.getOutOfRange());

        data.putInt(Keys.CALORIES, caloriesCalculator.calculateCalories((double) power));
        // Example: power samples summing to 250,000 give 250.
        data.putInt(Keys.ENERGY,
                (int) Math.round((double) sumPower / 1000.0));
        // Maps the MAX_VALUE sentinel back to 0 before it is reported or used.
        int minHr = minHeartRate==Integer.MAX_VALUE?0:minHeartRate;
        data.putInt(Keys.MIN_HR, minHr);

        double minHrOverProfileHr = 0;
        double maxHrOverProfileHr = 0;
        double insHrOverProfileHr = 0;
        // Each percentage stays 0 when the profile maximum is 0. Example: minimum 90 against a
        // profile maximum of 180 gives 50.0.
        if(parameters.getMaxHeartRate()!=0) {
            minHrOverProfileHr = (double) minHr / parameters.getMaxHeartRate() * 100;
        }

        if(parameters.getMaxHeartRate()!=0) {
            maxHrOverProfileHr = (double) maxHeartRate / parameters.getMaxHeartRate() * 100;
        }
        if(parameters.getMaxHeartRate()!=0) {
            insHrOverProfileHr = (double) heartRate / parameters.getMaxHeartRate() * 100;
        }
        data.putDouble(Keys.MIN_HR_OVER_PROFILE_HR, minHrOverProfileHr);
        data.putDouble(Keys.MAX_HR_OVER_PROFILE_HR, maxHrOverProfileHr);
        data.putDouble(Keys.INS_HR_OVER_PROFILE_HR, insHrOverProfileHr);


        // The listener sees the bundle only after every key above has been written.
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
    public void pauseTraining() {
        if (component != null)
            component.pauseTraining();
    }

    @Override
    public void resumeTraining() {
        if (component != null)
            component.resumeTraining();
    }

    @Override
    public void startConnection() {
        if (component != null)
            component.startConnection();
    }

    @Override
    public void abortConnection() {
        if (component != null)
            component.abortConnection();
    }

    @Override
    public void startTraining() {
        if (component != null)
            component.startTraining();
    }

    @Override
    public void stopTraining() {
        if (component != null)
            component.stopTraining();
    }

    @Override
    public boolean isPaused() {
        // Reports not paused while no component exists.
        boolean paused = false;
        if (component != null) {
            paused = component.isPaused();
        }
        return paused;
    }

    @Override
    public long getSecondsSinceLastNonNullSpeeed() {
        long seconds = 0;
        if(component != null) {
            seconds = component.getSecondsSinceLastNonNullSpeeed();
        }
        return seconds;
    }

    @Override
    public void resetSecondsSinceLastNonNullSpeed(){
        if(component != null) {
            component.resetSecondsSinceLastNonNullSpeed();
        }
    }

    /**
     * Both send helpers do nothing until initialize has created a component.
     */
    private void sendResistanceValue(int value) {
        if (component != null)
            component.sendResistanceValue(value);
    }

    private void sendSlopeValue(double value) {
        if (component != null)
            component.sendSlopeValue(value);
    }
}

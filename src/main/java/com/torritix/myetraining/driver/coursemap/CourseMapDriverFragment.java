/*
 * Drives a course-map training session from inside an Android fragment. initialize reads the
 * parameters, trainer and user from the fragment arguments, builds the power, calories and
 * normalized-power calculators, and creates a sensor component. It must run before any sample
 * arrives, because onSampleCollected uses those objects without creating them. For each sample, it
 * reads slope, level and difficulty from the host listener. It then sends either a scaled slope or
 * a computed resistance through the component, and adds running maxima, averages, energy, calories
 * and heart-rate ratios to the sample bundle. Events going out to the listener are reposted
 * through a main-looper handler.
 */
package com.torritix.myetraining.driver.coursemap;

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
import com.torritix.myetraining.evaluator.CourseMapEvaluator;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.utils.Utils;

public class CourseMapDriverFragment extends Fragment implements Driver, Driver.DriverListener {

    /**
     * Adds the course queries that onSampleCollected makes on every sample, plus the trainer-level
     * hook it posts for trainers of type 1.
     */
    public interface DriverListener extends Driver.DriverListener {
        double getCurrentSlope();
        int getCurrentLevel();
        int getDifficultyCoefficient();
        void calculateTrainerLevel(double slope);
    }

    /**
     * Every listener callback is posted here, so the listener receives events on the main thread
     * in the order they were posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DriverComponent component;
    private CourseMapDriverFragment.DriverListener listener;

    private Parameters parameters;
    private Trainer trainer;
    private CaloriesCalculator caloriesCalculator;
    private NormalizedPowerCalculator normalizedPowerCalculator;
    private Context context;
    /**
     * Divisor for all running averages; the totals below grow for the whole life of the fragment
     * and are never reset here.
     */
    private int sampleCount;
    private int maxCadence;
    private int maxHeartRate;
    private int maxPower;
    private double maxSpeed;
    private long sumCadence;
    private long sumHeartRate;
    private long sumPower;
    private double sumSpeed;
    /**
     * Integer.MAX_VALUE marks that no non-zero heart rate has been seen yet; it is reported as 0
     * until one arrives.
     */
    private int minHeartRate = Integer.MAX_VALUE;


    private PowerCalculator powerCalculator;

    @Override
    public PowerCalculator createPowerCalculator() {
        // Depends on context, trainer and parameters, so it only gives a calculator once
        // initialize has assigned them.
        return Utils.getInstance(context).getPowerCalculatorFactory(trainer, parameters).createCourseMapPowerCalculator();
    }

    @Override
    public Evaluator createTrainingEvaluator(HistoryRecord record) {
        User user = getArguments().getParcelable(Constants.Extras.USER);
        return new CourseMapEvaluator(record, user,context);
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
        normalizedPowerCalculator = NormalizedPowerCalculator.Factory.INSTANCE.newInstance();

        final Bundle savedState;
        if (component != null) {
            savedState = component.saveState();
            component.stopTraining();
            component.onDestroy();
        }
        else {
            savedState = null;
        }

        final User user = getArguments().getParcelable(Constants.Extras.USER);
        final int history_type = getArguments().getInt(Constants.Extras.HISTORY_TYPE);
        component = new SensorDriverComponent(user, parameters, history_type);

        // The listener is set last, after state is restored, so the component is fully set up
        // before it can call back into this fragment.
        component.initialize(context);
        component.restoreState(savedState);
        component.setDriverListener(this);
    }

    @Override
    public boolean isWaitingForData() {
        return component.isWaitingForData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Prompts only on a fresh start; since the instance is retained, recreating the activity
        // does not ask again.
        if(savedInstanceState == null) {
            final String [] permissions = new String []{ Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
                                                         Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName() };
            // When permissions are missing the method returns early, and the Bluetooth check runs
            // again in onRequestPermissionsResult.
            if(!Utils.getInstance(getActivity()).hasPermissions(permissions)) {
                requestPermissions(permissions, DriverComponent.ENABLE_LOCATION_REQUEST_ID);
                return;
            }

            final Parameters parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Bluetooth is requested only when the belt or trainer sensor uses Bluetooth or a BTLE
            // trainer, the device has an adapter, and that adapter is off.
            if((parameters != null) &&
                (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                 parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH ||
                 parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) &&
               (bluetoothAdapter != null) &&
               !bluetoothAdapter.isEnabled()) {

                final Intent requestEnableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(requestEnableBluetooth, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID:
                // Bluetooth is required: cancelling the enable dialog closes the activity, while
                // any other result code just continues.
                if(resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), R.string.message_bluetooth_mandatory, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            // The Bluetooth check runs whatever grantResults holds, so a denied location
            // permission does not stop it.
            case DriverComponent.ENABLE_LOCATION_REQUEST_ID:
                final Parameters parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);
                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if((parameters != null) &&
                        (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                                parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH ||
                                parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) &&
                        (bluetoothAdapter != null) &&
                        !bluetoothAdapter.isEnabled()) {

                    final Intent requestEnableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(requestEnableBluetooth, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the interface, listener stays null and every guarded
        // callback below is skipped.
        if(context instanceof CourseMapDriverFragment.DriverListener) {
            listener = (CourseMapDriverFragment.DriverListener) context;
        }
    }

    @Override
    public void onConnectionStarted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onConnectionStarted();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the component, the calculators and the running totals alive
        // across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        if(component != null) {
            component.stopTraining();
            component.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onIncomingData(final boolean available) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onIncomingData(available);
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
        if(component != null) {
            component.setPowerOffset(powerOffset);
        }
    }

    @Override
    public boolean isPowerCtf() {
        return component != null ? component.isPowerCtf() : false;
    }

    @Override
    public void onIncomingDataNotificationFailed(boolean errorWithDataNotification) {
        if(component != null) {
            component.onIncomingDataNotificationFailed(errorWithDataNotification);
        }
    }

    @Override
    public void onSampleCollected(final Bundle data) {
        // Incremented first, so the averages below always divide by at least 1.
        ++sampleCount;

        // Defaults when there is no listener: a flat course, level 0, and a difficulty of 100,
        // which leaves values unscaled.
        double slope = 0;
        int level = 0;
        int difficultyCoefficient = 100;

        if(listener != null) {
            slope = listener.getCurrentSlope();

            if (trainer.getType()==1){
                // The slope is copied into a final local so the posted Runnable can capture it.
                final double s = slope;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.calculateTrainerLevel(s);
                    }
                });
            }

            // The posted level calculation runs later on the main thread, so this sample reads the
            // level as it was before that calculation.
            level = listener.getCurrentLevel();
            difficultyCoefficient = listener.getDifficultyCoefficient();
        }

        // The bundle stores the course slope before any difficulty scaling.
        data.putDouble(Keys.SLOPE, slope);
        powerCalculator.setLevel(level);
        powerCalculator.setSlope(slope);
        powerCalculator.setDifficultyCoefficient(difficultyCoefficient);

        double speed = data.getDouble(Keys.SPEED);

        if(component != null && component.supportsSlope()) {
            // downhill slopes are scaled by the mirrored coefficient
            double coefficient = slope >= 0.0 ? difficultyCoefficient : (200 - difficultyCoefficient);
            // Example: with difficulty 80, an uphill slope of 5.0 becomes 4.0; a downhill slope of
            // -5.0 uses 120 and becomes -6.0.
            slope = slope * (coefficient / 100.0);
            sendSlopeValue(slope);
        }
        else {
            // Trainers that cannot take a slope get a target power instead; POWER_SENT is only
            // written in this branch.
            int powerToSend = powerCalculator.calculatePower(speed);
            sendResistanceValue(powerToSend);
            data.putInt(Keys.POWER_SENT, powerToSend);
        }

        final int power;
        // A power value the sensor already put in the bundle takes priority; otherwise the
        // calculator's display value is used and written back.
        if(data.containsKey(Keys.POWER)) {
            power = data.getInt(Keys.POWER);
        }
        else {
            power = powerCalculator.calculatePowerToShow();
            data.putInt(Keys.POWER, power);
        }

        double np = normalizedPowerCalculator.addPowerValue(power);
        data.putDouble(Keys.NORMALIZED_POWER, np);

        final int cadence = data.getInt(Keys.CADENCE);
        final int heartRate = data.getInt(Keys.HEART_RATE);

        maxCadence    = Math.max(maxCadence,    cadence);
        maxHeartRate  = Math.max(maxHeartRate,  heartRate);
        // Readings of zero are left out of the minimum but still count in sumHeartRate, so they
        // pull the average heart rate down.
        if (heartRate > 0)
            minHeartRate  = Math.min(minHeartRate,  heartRate);
        maxPower      = Math.max(maxPower,      power);
        maxSpeed      = Math.max(maxSpeed,      speed);

        sumCadence   += cadence;
        sumHeartRate += heartRate;
        sumPower     += power;
        sumSpeed     += speed;

        data.putInt(Keys.MAX_CADENCE,    maxCadence);
        data.putInt(Keys.MAX_HEART_RATE, maxHeartRate);
        data.putInt(Keys.MAX_POWER,      maxPower);
        data.putDouble(Keys.MAX_SPEED,   maxSpeed);

        // Example: powers of 100, 200 and 300 over three samples give sumPower 600 and an average
        // of 200.0.
        data.putDouble(Keys.AVERAGE_CADENCE,    sumCadence   / (double)sampleCount);
        data.putDouble(Keys.AVERAGE_HEART_RATE, sumHeartRate / (double)sampleCount);
        data.putDouble(Keys.AVERAGE_POWER,      sumPower     / (double)sampleCount);
        data.putDouble(Keys.AVERAGE_SPEED,      sumSpeed     / (double)sampleCount);

        data.putInt(Keys.OUT_OF_RANGE, component.getOutOfRange());
        data.putInt(Keys.CALORIES, caloriesCalculator.calculateCalories((double) power));
        // Energy is total power divided by 1000 and rounded; for example, a sum of 1500 becomes
        // 1.5 and rounds to 2.
        data.putInt(Keys.ENERGY, (int)Math.round((double)sumPower / 1000.0));

        int minHr = minHeartRate;

        if (minHr == Integer.MAX_VALUE)
            minHr = 0;
        data.putInt(Keys.MIN_HR, minHr);

        double minHrOverProfileHr;
        double maxHrOverProfileHr;
        double insHrOverProfileHr;
        double profileHr = parameters.getMaxHeartRate();

        // A profile maximum of 0 would make the division give infinity or NaN, so all three ratios
        // are set to 0 instead.
        if (profileHr == 0.0)
        {
            minHrOverProfileHr = 0.0;
            maxHrOverProfileHr = 0.0;
            insHrOverProfileHr = 0.0;
        }
        else
        {
            // Example: a minimum of 90 against a profile maximum of 180 gives 50.0.
            minHrOverProfileHr = ((double)minHr / profileHr) * 100.0;
            maxHrOverProfileHr = ((double)maxHeartRate / profileHr) * 100.0;
            insHrOverProfileHr = ((double)heartRate / profileHr) * 100.0;
        }
        data.putDouble(Keys.MIN_HR_OVER_PROFILE_HR, minHrOverProfileHr);
        data.putDouble(Keys.MAX_HR_OVER_PROFILE_HR, maxHrOverProfileHr);
        data.putDouble(Keys.INS_HR_OVER_PROFILE_HR, insHrOverProfileHr);

        // The listener gets the bundle only after every key has been added.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onSampleCollected(data);
                }
            }
        });
    }

    @Override
    public void pauseTraining() {
        if(component!=null) {
            component.pauseTraining();
        }
    }

    @Override
    public void resumeTraining() {
        if(component!=null) {
            component.resumeTraining();
        }
    }

    @Override
    public void startConnection() {
        if(component != null) {
            component.startConnection();
        }
    }

    @Override
    public void abortConnection() {
        if(component != null) {
            component.abortConnection();
        }
    }

    @Override
    public void startTraining() {
        if(component != null) {
            component.startTraining();
        }
    }

    @Override
    public void stopTraining() {
        if(component != null) {
            component.stopTraining();
        }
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
        if(component != null) {
            component.resetSecondsSinceLastNonNullSpeed();
        }
    }

    private void sendResistanceValue(int resistanceValue) {
        if(component != null) {
            component.sendResistanceValue(resistanceValue);
        }
    }

    private void sendSlopeValue(double slope) {
        if(component != null) {
            component.sendSlopeValue(slope);
        }
    }
}

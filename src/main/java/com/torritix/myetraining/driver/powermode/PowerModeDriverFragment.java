/*
 * Runs a power-mode training session by wrapping a SensorDriverComponent that talks to the sensors
 * and sends samples back through the DriverListener callbacks. Each sample Bundle gets several
 * added values: the power sent and shown, normalized power, heart-rate and power zones, running
 * maxima and averages, calories, energy and an out-of-range code. The Bundle is then posted to the
 * host activity on the main looper. initialize must run before any sample arrives, because it sets
 * the context, parameters, trainer, calculators and component that onSampleCollected reads. The
 * running statistics are fields that nothing here resets, so they build up over the fragment's
 * whole lifetime.
 */
package com.torritix.myetraining.driver.powermode;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.evaluator.Evaluator;
import com.torritix.myetraining.evaluator.PowerModeEvaluator;
import com.torritix.myetraining.utils.CircularDoubleBuffer;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

public class PowerModeDriverFragment extends Fragment implements Driver, Driver.DriverListener {

    /**
     * Running maxima and sums, plus the sample count used as the divisor for every average; each
     * onSampleCollected call updates them.
     */
    private int maxPower;
    private double maxSpeed;
    private int sampleCount;
    private int sumHeartRate;
    /**
     * Starts at Integer.MAX_VALUE to mean that no positive heart rate has been seen yet; until one
     * has, the value reported is 0.
     */
    private int minHeartRate = Integer.MAX_VALUE;
    private int maxHeartRate;
    private int maxCadence;
    private int sumCadence;
    private long sumPower;
    private double sumSpeed;
    /**
     * Zone of the previous sample, compared with the current zone to count consecutive samples in
     * the same zone.
     */
    private HeartRateZone oldHrZone;
    private int secondsInZone;

    /**
     * Rolling windows sized 30 and 3; their averages are published as the 30s and 3s power
     * averages.
     */
    private CircularDoubleBuffer power30sBuffer = new CircularDoubleBuffer(30);
    private CircularDoubleBuffer power3sBuffer  = new CircularDoubleBuffer(3);

    private Context context;
    private PowerCalculator powerCalculator;
    private CaloriesCalculator caloriesCalculator;
    private NormalizedPowerCalculator normalizedPowerCalculator;

    private DriverComponent component;
    private DriverListener listener;

    /**
     * Every listener callback is posted through this handler, so the host activity always receives
     * it on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Parameters parameters;
    private Trainer trainer;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID:
                // Cancelling the Bluetooth prompt shows a message and closes the host activity,
                // because the session cannot go on without Bluetooth.
                if(resultCode == Activity.RESULT_CANCELED){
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
        // The Bluetooth check runs once the location permission dialog returns, continuing the
        // flow that onActivityCreated deferred.
        switch (requestCode) {
            case DriverComponent.ENABLE_LOCATION_REQUEST_ID:
                Parameters parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Enabling is requested only when parameters exist, the belt or trainer sensor
                // uses BLUETOOTH or BTLE_TRAINER, the device has an adapter at all
                // (getDefaultAdapter returns null otherwise), and that adapter is off.
                if(
                        parameters != null &&
                        (
                                parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                                parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH ||
                                parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER
                        )
                        && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()
                        ){
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only if the host implements the nested DriverListener; otherwise it
        // stays null, and every callback below checks for that.
        if(context instanceof DriverListener){
            this.listener = (DriverListener) context;
        }
    }

    @Override
    public PowerCalculator createPowerCalculator() {
        // Reads the context, trainer and parameters fields, so it gives a valid result only once
        // initialize has set them; initialize calls it right after doing so.
        return Utils.getInstance(context).getPowerCalculatorFactory(trainer, parameters).createPowerModePowerCalculator();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the component, the calculators and the accumulated
        // statistics when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public Evaluator createTrainingEvaluator(HistoryRecord historyRecord) {
        Bundle args = getArguments();
        User user = args.getParcelable(Constants.Extras.USER);
        // Uses the context field, so it needs initialize to have run first.
        return new PowerModeEvaluator(historyRecord, user, context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only on first creation; after recreation savedInstanceState is non-null, so no
        // permission or Bluetooth prompt is shown again.
        if(savedInstanceState == null){
            String [] permissions = new String[]{
                    Constants.Permissions.ACCESS_COARSE_LOCATION.qualifiedName(),
                    Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName()
            };
            Utils utils = Utils.getInstance(getActivity());
            // If location permissions are missing, they are requested and the Bluetooth check
            // waits for onRequestPermissionsResult; otherwise the check runs now.
            if(!utils.hasPermissions(permissions)){
                requestPermissions(
                        permissions,
                        DriverComponent.ENABLE_LOCATION_REQUEST_ID
                );
            }
            else {
                Parameters parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(
                        parameters != null &&
                        (
                                parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH ||
                                parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH ||
                                parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER
                        )
                        && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()
                        ) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
                }
            }
        }
    }

    @Override
    public void enableDebugMode() {
        component.enableDebugMode();
    }

    @Override
    public void initialize(Context context) {
        this.context = context;
        this.parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);
        this.trainer = getArguments().getParcelable(Constants.Extras.TRAINER);
        this.powerCalculator = createPowerCalculator();
        this.caloriesCalculator = CaloriesCalculator.Factory.INSTANCE.newInstance(parameters);
        this.normalizedPowerCalculator = NormalizedPowerCalculator.Factory.INSTANCE.newInstance();

        // On a repeated initialize, the old component's state is saved, and the component is
        // stopped and destroyed before the new one restores that state; on the first call
        // componentState stays null.
        Bundle componentState = null;
        if(component != null) {
            componentState = component.saveState();
            component.stopTraining();
            component.onDestroy();
        }
        User user = getArguments().getParcelable(Constants.Extras.USER);
        int historyType = getArguments().getInt(Constants.Extras.HISTORY_TYPE);

        component = new SensorDriverComponent(user, parameters, historyType);
        component.initialize(context);
        component.restoreState(componentState);
        // The listener is registered last, so samples reach onSampleCollected only after the new
        // component is fully set up.
        component.setDriverListener(this);
    }

    @Override
    public void onDestroy() {
        // The component is stopped before it is destroyed, which is the same order initialize uses
        // when it replaces a component.
        if(component != null) {
            component.stopTraining();
            component.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean isWaitingForData() {
        // Unlike most delegates here, this has no null check, so it needs initialize to have run.
        return component.isWaitingForData();
    }

    @Override
    public void onConnectionStarted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null){
                    listener.onConnectionStarted();
                }
            }
        });
    }

    @Override
    public void onIncomingData(final boolean received) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null){
                    listener.onIncomingData(received);
                }
            }
        });
    }

    @Override
    public boolean mustRequestPowerOffset() {
        if(component != null){
            return component.mustRequestPowerOffset();
        }
        return false;
    }

    @Override
    public void setPowerOffset(int offset) {
        if(component != null){
            component.setPowerOffset(offset);
        }
    }

    @Override
    public boolean isPowerCtf() {
        if(component != null){
            return component.isPowerCtf();
        }
        return false;
    }

    @Override
    public void onSampleCollected(final Bundle data) {
        // Incremented first, so every average below divides by at least 1.
        sampleCount++;

        // The target power comes from the host each sample, or 0 if no listener is set; the
        // power-mode calculators base what calculatePower returns on it.
        int fixedValue = 0;
        if(listener != null){
            fixedValue = listener.getPower();
        }
        powerCalculator.setFixedValue(fixedValue);
        double speed = data.getDouble(Keys.SPEED);
        // A missing SPEED key reads as 0.0. The value computed from speed and target is stored as
        // POWER_SENT and sent to the trainer before any statistic is computed.
        int powerSent = powerCalculator.calculatePower(speed);
        data.putInt(Keys.POWER_SENT, powerSent);
        sendResistanceValue(powerSent);

        int power = 0;
        if(data.containsKey(Keys.POWER)){                           // Se la potenza è già presente nel Bundle, usa quella
            power = data.getInt(Keys.POWER);
            Logging.verbose("Potenza ottenuta dal dispositivo: " + power);
        }
        else {                                                      // Altrimenti, calcolala
            // Called after calculatePower because the power-mode calculators return a value that
            // depends on the preceding calculatePower call.
            power = powerCalculator.calculatePowerToShow();
            data.putInt(Keys.POWER, power);
            Logging.verbose("Potenza calcolata: " + power);
        }

        // THEORETICAL_POWER always gets the same value as POWER here.
        data.putInt(Keys.THEORETICAL_POWER, power);

        // Every sample's power goes into the calculator, which returns the current running
        // normalized power.
        double normalizedPower = normalizedPowerCalculator.addPowerValue(power);
        data.putDouble(Keys.NORMALIZED_POWER, normalizedPower);

        int heartRate = data.getInt(Keys.HEART_RATE);
        HeartRateZoneHelper hrzHelper = HeartRateZoneHelper.getInstance(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Zones are looked up per user, with the user id read from default shared preferences (0
        // if absent). Both lookups happen on every sample.
        long userId = preferences.getLong(Constants.SharedPreferences.USER_ID, 0);
        HeartRateZone hrZone = hrzHelper.getHeartRateZoneEnclosingValue(heartRate, userId);
        // Zone keys are written only when a zone encloses the value, so consumers must allow for
        // them being absent.
        if(hrZone != null) {
            data.putString(Keys.HR_ZONE, hrZone.getName());
            data.putString(Keys.HR_ZONE_COLOR, hrZone.getColor());
        }

        PowerZoneHelper pwrzHelper = PowerZoneHelper.getInstance(context);
        PowerZone pwrZone = pwrzHelper.getPowerZoneEnclosingValue(power, userId);
        if(pwrZone != null) {
            data.putString(Keys.POWER_ZONE, pwrZone.getName());
            data.putString(Keys.POWER_ZONE_COLOR, pwrZone.getColor());
        }

        // Remaining distance and times are always published as zero.
        data.putDouble(Keys.REMAINING_DISTANCE, 0);
        data.putInt(Keys.REMAINING_TIME, 0);
        data.putInt(Keys.REMAINING_TIME_SEGMENT, 0);

        // POWER holds the same value as power at this point, whether it was measured or
        // calculated.
        power30sBuffer.add(data.getInt(Keys.POWER));
        power3sBuffer.add(data.getInt(Keys.POWER));
        data.putDouble(Keys.AVERAGE_POWER_30S, power30sBuffer.getAverage());
        data.putDouble(Keys.AVERAGE_POWER_3S, power3sBuffer.getAverage());

        int cadence = data.getInt(Keys.CADENCE);

        maxCadence = Math.max(maxCadence, cadence);
        maxHeartRate = Math.max(maxHeartRate, heartRate);
        // A zero heart rate is skipped for the minimum but still counts toward the maximum, sum
        // and average; for samples 0 and 120 the minimum is 120 and the average is 60.0.
        if(heartRate > 0)
            minHeartRate = Math.min(minHeartRate, heartRate);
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

        // Averages are cumulative over all samples; for example, sumPower 450 after 3 samples
        // gives 150.0.
        data.putDouble(Keys.AVERAGE_CADENCE, sumCadence / (double) sampleCount);
        data.putDouble(Keys.AVERAGE_HEART_RATE, sumHeartRate / (double) sampleCount);
        data.putDouble(Keys.AVERAGE_POWER, sumPower / (double) sampleCount);
        data.putDouble(Keys.AVERAGE_SPEED, sumSpeed / (double) sampleCount);

        data.putInt(Keys.CALORIES, caloriesCalculator.calculateCalories((double) power));
        // Energy is the rounded power sum divided by 1000; for example, 123456 becomes 123.
        data.putInt(Keys.ENERGY, (int) Math.round(sumPower / 1000.0));

        int localMinHR = minHeartRate == Integer.MAX_VALUE ? 0 : minHeartRate;
        data.putInt(Keys.MIN_HR, localMinHR);

        // A first zone after none gives 1, the same zone again adds 1, no zone gives 0, and a
        // change of zone restarts at 1. Zones A, A, A, B give 1, 2, 3, 1. The value counts samples
        // and depends on HeartRateZone.equals.
        if(oldHrZone == null || hrZone == null || oldHrZone.equals(hrZone)){
            if(oldHrZone == null && hrZone != null) secondsInZone = 1;
            else
            if(hrZone != null){
                secondsInZone++;
            }
            else secondsInZone = 0;
        }
        else{
            secondsInZone = 1;
        }

        data.putInt(Keys.TIME_IN_ZONE, secondsInZone);

        oldHrZone = hrZone;

        double profileMaxHr = parameters.getMaxHeartRate();

        // Percentages are of the profile's maximum heart rate, set to 0 when that maximum is 0 so
        // the division never runs. A minimum of 90 against a profile of 180 gives 50.0.
        double minHrOverProfile = profileMaxHr == 0 ? 0 : (double) localMinHR / profileMaxHr * 100;
        double maxHrOverProfile = profileMaxHr == 0 ? 0 : (double) maxHeartRate / profileMaxHr * 100;
        double insHrOverProfile = profileMaxHr == 0 ? 0 : (double) heartRate / profileMaxHr * 100;

        data.putDouble(Keys.MIN_HR_OVER_PROFILE_HR, minHrOverProfile);
        data.putDouble(Keys.MAX_HR_OVER_PROFILE_HR, maxHrOverProfile);
        data.putDouble(Keys.INS_HR_OVER_PROFILE_HR, insHrOverProfile);

        int trainerType = trainer.getType();
        // The component's own out-of-range code is used in two ways: it is forwarded as-is for
        // ANT_FE and BTLE_TRAINER sensors, and otherwise it decides whether the trainer-type-0
        // check applies.
        int outOfRange = component.getOutOfRange();

        if(trainerType != 2){
            int minPower = powerCalculator.getMinPower(speed);
            // This local maxPower hides the field of the same name inside this block, so the field
            // keeps the running maximum.
            int maxPower = powerCalculator.getMaxPower(speed);
            // The range check below runs only when the component reports code 1 or 2.
            boolean hasEnginePower = outOfRange == 1 || outOfRange == 2;


            if(trainerType == 0){
                if(
                        parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE ||
                        parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER
                ){
                    data.putInt(Keys.OUT_OF_RANGE, outOfRange);
                }
                else if(hasEnginePower){
                    // Below the minimum gives 2 and above the maximum gives 1; inside the range,
                    // OUT_OF_RANGE is not written at all for this sample.
                    if(power < minPower){
                        data.putInt(Keys.OUT_OF_RANGE, 2);
                    }
                    else
                    if(power > maxPower){
                        data.putInt(Keys.OUT_OF_RANGE, 1);
                    }
                }
                else{
                    data.putInt(Keys.OUT_OF_RANGE, 0);
                }
            }
            else{
                // Trainer types other than 0 and 2 always report 0.
                data.putInt(Keys.OUT_OF_RANGE, 0);
            }
        }
        else{
            if(parameters.getTrainerSensorType() == Constants.SensorType.ANT_FE ||
                    parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER
                    ){
                data.putInt(Keys.OUT_OF_RANGE, outOfRange);
            }
            else {
                // Compare the measured power against the target power requested by the listener
                int actualPower = data.getInt(Keys.POWER);
                // The result compares measured power with the target: with a target of 200, a
                // reading of 210 gives 2, 190 gives 1, and 200 gives 0.
                int result = actualPower >= fixedValue ? (actualPower > fixedValue ? 2 : 0) : 1;
                data.putInt(Keys.OUT_OF_RANGE, result);
            }
        }


        // The same Bundle instance is posted after all keys are written, so the host sees the
        // complete sample.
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
    public void onIncomingDataNotificationFailed(final boolean fatal) {
        if(component != null) component.onIncomingDataNotificationFailed(fatal);
    }

    @Override
    public void pauseTraining() {
        if(component != null){
            component.pauseTraining();
        }
    }

    @Override
    public void resumeTraining() {
        if(component != null){
            component.resumeTraining();
        }
    }

    /**
     * Does nothing until initialize has created a component.
     */
    private void sendResistanceValue(final int power) {
        if(component != null){
            component.sendResistanceValue(power);
        }
    }

    @Override
    public void startConnection() {
        if(component != null){
            component.startConnection();
        }
    }

    @Override
    public void abortConnection() {
        if(component != null){
            component.abortConnection();
        }
    }

    @Override
    public void startTraining() {
        if(component != null){
            component.startTraining();
        }
    }

    @Override
    public void stopTraining() {
        // The host is told before the component stops, so it is notified even when no component
        // exists yet.
        if(listener != null){
            listener.onTrainingStopped();
        }
        if(component != null){
            component.stopTraining();
        }
    }

    @Override
    public boolean isPaused() {
        return component != null ? component.isPaused() : false;
    }

    @Override
    public long getSecondsSinceLastNonNullSpeeed() {
        if(component != null){
            return component.getSecondsSinceLastNonNullSpeeed();
        }
        return 0;
    }

    @Override
    public void resetSecondsSinceLastNonNullSpeed() {
        if(component != null){
            component.resetSecondsSinceLastNonNullSpeed();
        }
    }

    /**
     * Extends the driver listener with onTrainingStopped and getPower, which supplies the target
     * power on each sample.
     */
    public interface DriverListener extends Driver.DriverListener {
        void onTrainingStopped();
        int getPower();
    }
}

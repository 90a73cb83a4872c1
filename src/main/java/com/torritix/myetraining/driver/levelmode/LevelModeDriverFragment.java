/*
 * Runs a level-mode session as a retained fragment between a SensorDriverComponent and an activity
 * listener. initialize must run first: it reads the parameters, trainer and user from the
 * arguments and builds the calculators and the component. Each sample from the component passes
 * through onSampleCollected. That method sends the listener's level, or the computed power, back
 * to the trainer, and adds power, zone, average, maximum and heart-rate-ratio fields to the
 * bundle. Calls to the listener are posted to the main looper. Connection and training controls
 * are forwarded to the component, and most of them do nothing when it is null.
 */
package com.torritix.myetraining.driver.levelmode;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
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
import com.torritix.myetraining.evaluator.LevelModeEvaluator;
import com.torritix.myetraining.utils.CircularDoubleBuffer;
import com.torritix.myetraining.utils.Utils;

public class LevelModeDriverFragment extends Fragment implements Driver, Driver.DriverListener {

	/**
	 * Bound to the main looper, so every listener callback posted through it runs on the UI
	 * thread, whatever thread the component calls from.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Set only in onAttach, and only if the hosting context implements the nested interface.
	 * Otherwise it stays null and callbacks are dropped.
	 */
	private LevelModeDriverFragment.DriverListener listener;

	private Context context;

	private PowerCalculator powerCalculator;
	private NormalizedPowerCalculator normalizedPowerCalculator;
	private DriverComponent component;

	/**
	 * minHeartRate starts at Integer.MAX_VALUE as a marker that no positive heart rate has been
	 * seen yet. It is reported as 0 until one arrives.
	 */
	private int maxHeartRate, maxPower, maxCadence,
			minHeartRate = Integer.MAX_VALUE;
	private double maxSpeed;

	private Parameters parameters;

	private CaloriesCalculator caloriesCalculator;
	private Trainer trainer;

	/**
	 * Running totals since the fragment was created, divided by sampleCount to give averages.
	 * Because the instance is retained, they survive configuration changes.
	 */
	private long sumCadence, sumHeartRate, sumPower;
	private double sumSpeed;
	private int secondsInZone;
	private int sampleCount;
	/**
	 * The zone of the previous sample, used to tell whether the run of seconds in a zone continues
	 * or starts again.
	 */
	private HeartRateZone oldHrZone;

	/**
	 * Rolling windows over the last 30 and last 3 power values, one value added per sample.
	 */
	private CircularDoubleBuffer power30sBuffer = new CircularDoubleBuffer(30);
	private CircularDoubleBuffer power3sBuffer = new CircularDoubleBuffer(3);

	/**
	 * Implemented by the host. getLevel supplies the resistance level that is applied to each
	 * sample.
	 */
	public interface DriverListener extends Driver.DriverListener {

		void onTrainingStopped();

		int getLevel();
	}

	@Override
	public void enableDebugMode() {
		// Uses component directly, so initialize must already have run.
		component.enableDebugMode();
	}

	@Override
	public void initialize(Context context) {
		this.context = context;
		this.parameters = getArguments().getParcelable(Constants.Extras.PARAMETERS);
		this.trainer = getArguments().getParcelable(Constants.Extras.TRAINER);

		powerCalculator = createPowerCalculator();
		caloriesCalculator = CaloriesCalculator.Factory.INSTANCE
				.newInstance(parameters);
		normalizedPowerCalculator = NormalizedPowerCalculator.Factory.INSTANCE
				.newInstance();

		Bundle saved = component != null ? component.saveState() : null;
		if (component != null) {
			component.stopTraining();
			component.onDestroy();
		}

		User user = getArguments().getParcelable(
				Constants.Extras.USER);

		int historyType = getArguments().getInt(
				Constants.Extras.HISTORY_TYPE);

		component = new SensorDriverComponent(user, parameters, historyType);

		component.initialize(context);

		component.restoreState(saved);

		// The listener is set last, so the new component reports only once it is initialised and
		// restored.
		component.setDriverListener(this);
	}

	@Override
	public boolean isWaitingForData() {
		return component.isWaitingForData();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The check runs only on a first creation, so Bluetooth is not prompted for again after
		// the activity is recreated.
		if (savedInstanceState == null) {

			String[] permissions = new String[] {
					Constants.Permissions.ACCESS_COARSE_LOCATION
							.qualifiedName(),
					Constants.Permissions.ACCESS_FINE_LOCATION.qualifiedName() };

			if (Utils.getInstance(getActivity()).hasPermissions(permissions)) {
				Parameters parameters = getArguments().getParcelable(
						Constants.Extras.PARAMETERS);

				BluetoothAdapter bluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();

				// The Bluetooth enable request is made only if the belt or the trainer uses
				// Bluetooth, or the trainer is a Bluetooth LE trainer. The device must also have
				// an adapter, and the request is skipped if it is already enabled.
				if (parameters != null
						&& (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH
								|| parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH
								|| (parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER))
						&& bluetoothAdapter != null) {

					if (!bluetoothAdapter.isEnabled()) {
						Intent enableBt = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBt, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
					}
				}
			} else {
				requestPermissions(permissions, DriverComponent.ENABLE_LOCATION_REQUEST_ID);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID) {
			// If the user declines to turn Bluetooth on, a message is shown and the host activity
			// closes, ending the session.
			if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(),
						R.string.message_bluetooth_mandatory,
						Toast.LENGTH_LONG).show();
				getActivity().finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Once the location request returns, the same Bluetooth check as in onActivityCreated
		// runs. It does not look at grantResults.
		if (requestCode == DriverComponent.ENABLE_LOCATION_REQUEST_ID) {
			Parameters parameters = getArguments().getParcelable(
					Constants.Extras.PARAMETERS);

			BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();

			if (parameters != null
					&& (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH
							|| parameters.getTrainerSensorType() == Constants.SensorType.BLUETOOTH
							|| parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER)
					&& bluetoothAdapter != null) {

				if (!bluetoothAdapter.isEnabled()) {
					Intent enableBt = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBt, DriverComponent.ENABLE_BLUETOOTH_REQUEST_ID);
				}
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof LevelModeDriverFragment.DriverListener)
			listener = (LevelModeDriverFragment.DriverListener) context;
	}

	@Override
	public void onConnectionStarted() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (listener != null)
					listener.onConnectionStarted();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this instance across configuration changes, so the component, calculators and
		// running totals are not rebuilt.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		// The component is stopped before it is destroyed, the same order used in initialize.
		if (component != null) {
			component.stopTraining();
			component.onDestroy();
		}

		super.onDestroy();
	}

	@Override
	public void onIncomingData(final boolean successful) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (listener != null)
					listener.onIncomingData(successful);
			}
		});
	}

	@Override
	public void onIncomingDataNotificationFailed(final boolean successful) {
		component.onIncomingDataNotificationFailed(successful);
	}

	@Override
	public void onSampleCollected(final Bundle data) {
		// The count goes up first, so the averages below are always divided by at least 1.
		sampleCount++;
		// With no listener attached the level defaults to 0.
		int level = listener != null ? listener.getLevel() : 0;
		powerCalculator.setLevel(level);
		double speed = data.getDouble(Keys.SPEED);

		int totalPower = powerCalculator.calculatePower(speed);

		// Trainers of type 0, and ANT FE or Bluetooth LE trainers, receive the level. Other
		// trainers receive the computed power as a resistance value. POWER_SENT records whichever
		// value was sent.
		if (trainer.getType() == 0) {
			data.putInt(Keys.POWER_SENT, level);
			sendLevelValue(level);
		} else {
			int sensor = this.component.getParameters().getTrainerSensorType();

			if (sensor == Constants.SensorType.ANT_FE
					|| sensor == Constants.SensorType.BTLE_TRAINER) {
				data.putInt(Keys.POWER_SENT, level);
				sendLevelValue(level);
			} else {
				data.putInt(Keys.POWER_SENT, totalPower);
				sendResistanceValue(totalPower);
			}
		}

		// Power from the sensor, if the bundle has one, is used in place of the calculator's
		// display value. Only a missing POWER is filled in. THEORETICAL_POWER receives the chosen
		// value either way.
		int power = data.containsKey(Keys.POWER) ? data
				.getInt(Keys.POWER) : powerCalculator
				.calculatePowerToShow();

		if (!data.containsKey(Keys.POWER)) {
			data.putInt(Keys.POWER, power);
		}
		data.putInt(Keys.THEORETICAL_POWER, power);

		double normalizedPower = normalizedPowerCalculator
				.addPowerValue(power);
		data.putDouble(Keys.NORMALIZED_POWER, normalizedPower);

		int heartRate = data.getInt(Keys.HEART_RATE);

		// Both zone lookups use the user id stored in default shared preferences, with 0 if none
		// is stored. A reading outside every zone leaves the zone fields unset.
		HeartRateZone heartRateZone = HeartRateZoneHelper.getInstance(context)
				.getHeartRateZoneEnclosingValue(
						heartRate,
						PreferenceManager.getDefaultSharedPreferences(context)
								.getLong(Constants.SharedPreferences.USER_ID,
										0));

		if (heartRateZone != null) {
			data.putString(Keys.HR_ZONE, heartRateZone.getName());
			data.putString(Keys.HR_ZONE_COLOR,
					heartRateZone.getColor());
		}
		PowerZone powerZone = PowerZoneHelper.getInstance(context)
				.getPowerZoneEnclosingValue(
						power,
						PreferenceManager.getDefaultSharedPreferences(context)
								.getLong(Constants.SharedPreferences.USER_ID,
										0));
		if (powerZone != null) {
			data.putString(Keys.POWER_ZONE, powerZone.getName());
			data.putString(Keys.POWER_ZONE_COLOR,
					powerZone.getColor());
		}

		// Level mode has no target distance or duration, so the remaining fields are always 0.
		data.putDouble(Keys.REMAINING_DISTANCE, 0);
		data.putInt(Keys.REMAINING_TIME, 0);
		data.putInt(Keys.REMAINING_TIME_SEGMENT, 0);
		
		// Reads POWER back from the bundle, which the steps above guarantee is set. Example: the
		// 3-sample buffer holding 200, 210, 220 gives an average of 210.
		power30sBuffer.add(data.getInt(Keys.POWER));
		power3sBuffer.add(data.getInt(Keys.POWER));
		data.putDouble(Keys.AVERAGE_POWER_30S, power30sBuffer.getAverage());
		data.putDouble(Keys.AVERAGE_POWER_3S, power3sBuffer.getAverage());

		int cadence = data.getInt(Keys.CADENCE);

		maxCadence = Math.max(maxCadence, cadence);
		maxHeartRate = Math.max(maxHeartRate, heartRate);
		// Zero heart rates do not count toward the minimum, so a belt with no signal cannot pull
		// it down to 0. They still count toward the sum and the average.
		if (heartRate > 0)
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
		data.putDouble(Keys.AVERAGE_CADENCE,
				(double) sumCadence / (double) sampleCount);
		data.putDouble(Keys.AVERAGE_HEART_RATE,
				(double) sumHeartRate / (double) sampleCount);
		data.putDouble(Keys.AVERAGE_POWER,
				(double) sumPower / (double) sampleCount);
		data.putDouble(Keys.AVERAGE_SPEED, sumSpeed / (double) sampleCount);

		data.putInt(Keys.CALORIES,
				caloriesCalculator.calculateCalories(power));

		// The power total divided by 1000 and rounded. Example: a sumPower of 12,345 gives 12.
		data.putInt(Keys.ENERGY, (int) Math.round(sumPower / 1000d));

		data.putInt(Keys.MIN_HR, minHeartRate != Integer.MAX_VALUE ? minHeartRate
				: 0);

		// Counts consecutive samples in the same heart-rate zone. A change of zone, or a first
		// zone after none, restarts the count at 1. No zone resets it to 0. Example: zones A, A, B
		// give 1, 2, 1.
		if (oldHrZone != null && heartRateZone != null && !oldHrZone.equals(heartRateZone)) {
			secondsInZone = 1;
		} else if (oldHrZone == null && heartRateZone != null) {
			secondsInZone = 1;
		} else if (heartRateZone != null) {
			secondsInZone++;
		} else {
			secondsInZone = 0;
		}

		data.putInt(Keys.TIME_IN_ZONE, secondsInZone);
		oldHrZone = heartRateZone;

		// This local holds the profile's maximum heart rate and hides the field. The observed
		// maximum is reached through this.maxHeartRate.
		double maxHeartRate = parameters.getMaxHeartRate();
		double min = minHeartRate != Integer.MAX_VALUE ? minHeartRate : 0;
		// Each value is a percentage of the profile maximum, with 0 returned when the profile
		// maximum is 0. Example: 150 against a profile of 190 gives about 78.9.
		double minHeartRateOverMax = (maxHeartRate == 0) ? 0
				: min
						/ maxHeartRate * 100d;
		double maxHeartRateOverMax = (maxHeartRate == 0) ? 0
				: (double) this.maxHeartRate / maxHeartRate
						* 100d;
		double heartRateOverMax = (maxHeartRate == 0) ? 0 : (double) heartRate
				/ maxHeartRate * 100d;

		data.putDouble(Keys.MIN_HR_OVER_PROFILE_HR,
				minHeartRateOverMax);
		data.putDouble(Keys.MAX_HR_OVER_PROFILE_HR,
				maxHeartRateOverMax);
		data.putDouble(Keys.INS_HR_OVER_PROFILE_HR, heartRateOverMax);

		// The same bundle is handed to the listener on the main thread after every field has been
		// written.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (listener != null)
					listener.onSampleCollected(data);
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

	private void sendLevelValue(int value) {
		if (component != null)
			component.sendLevelValue(value);
	}

	private void sendResistanceValue(int value) {
		if (component != null)
			component.sendResistanceValue(value);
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
		// The listener is told before the component stops.
		if (listener != null)
			listener.onTrainingStopped();
		if (component != null)
			component.stopTraining();
	}

	@Override
	public boolean isPaused() {
		// With no component, the queries return neutral defaults: not paused, 0 seconds, false.
		return component != null ? component.isPaused() : false;
	}

	@Override
	public long getSecondsSinceLastNonNullSpeeed() {
		return component != null ? component
				.getSecondsSinceLastNonNullSpeeed() : 0;
	}

	@Override
	public void resetSecondsSinceLastNonNullSpeed() {
		if (component != null)
			component.resetSecondsSinceLastNonNullSpeed();
	}

	@Override
	public PowerCalculator createPowerCalculator() {
		Utils utils = Utils.getInstance(context);
		return utils.getPowerCalculatorFactory(trainer, parameters)
				.createLevelModelPowerCalculator();
	}

	@Override
	public Evaluator createTrainingEvaluator(HistoryRecord history) {
		// The user for the evaluator is read from the fragment arguments on each call, not stored.
		User user = getArguments().getParcelable(
				Constants.Extras.USER);
		return new LevelModeEvaluator(history, user, context);
	}

	@Override
	public boolean mustRequestPowerOffset() {
		if (component != null)
			return component.mustRequestPowerOffset();
		return false;
	}

	@Override
	public void setPowerOffset(int offset) {
		if (component != null)
			component.setPowerOffset(offset);
	}

	@Override
	public boolean isPowerCtf() {
		if (component != null)
			return component.isPowerCtf();
		return false;
	}
}

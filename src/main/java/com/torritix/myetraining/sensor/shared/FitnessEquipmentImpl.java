/*
 * Base for fitness equipment that posts heart rate, speed, distance, cadence and power readings to
 * the SensorListener on the main thread. It also gives default answers for calibration, slope and
 * pedaling-analysis calls, which subclasses may override. The user's Parameters are read once, at
 * construction, and reused by getCircumference, while the trainer is looked up again on every call
 * through SensorImpl. The scale factor and training type are only stored here for subclasses to
 * read.
 */
package com.torritix.myetraining.sensor.shared;

import android.content.Context;
import android.os.Handler;

import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.sensor.FitnessEquipment;
import com.torritix.myetraining.sensor.PedalingAnalyzable;
import com.torritix.myetraining.utils.Utils;

public abstract class FitnessEquipmentImpl extends SensorImpl implements FitnessEquipment {

	/**
	 * Snapshot taken in the constructor, so parameters saved later for this user are not seen
	 * until a new instance is created.
	 */
	private Parameters parameters;
	/**
	 * Stays 1 until setScaleFactor is called, and no range check is applied to the new value.
	 */
	private double scaleFactor = 1;
	private int trainingType;

	protected FitnessEquipmentImpl(int trainingType, long userId, Context context) {
		super(userId, context);
		this.trainingType = trainingType;
		parameters = ParametersHelper.getInstance(context).getParameters(userId);
	}

	/** {@inheritDoc} */
	public void setScaleFactor(double scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	public boolean supportsPedalingAnalysis() {
		// Resolves the current trainer on each call, so the answer follows the user's trainer
		// setting at that moment.
		return Utils.getInstance(getContext()).supportsPedalingAnalysis(getTrainer());
	}

	protected void notifyHeartRateChanged(final int heartRate) {
		// Each notify method posts to the main looper so listener callbacks run on the main
		// thread. The listener is fetched inside run, so a listener replaced or cleared before the
		// post executes sees the new state.
		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SensorListener sensorListener = getSensorListener();
				if (sensorListener != null) {
					sensorListener.onHeartRateChanged(heartRate, FitnessEquipmentImpl.this);
				}
			}
		});
	}

	protected void notifySpeedChanged(final double currentSpeed) {
		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SensorListener sensorListener = getSensorListener();
				if (sensorListener != null) {
					sensorListener.onSpeedChanged(currentSpeed, FitnessEquipmentImpl.this);
				}
			}
		});
	}

	protected void notifyDistanceChanged(final double distance) {
		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SensorListener sensorListener = getSensorListener();
				if (sensorListener != null) {
					sensorListener.onDistanceChanged(distance, FitnessEquipmentImpl.this);
				}
			}
		});
	}
	
	protected void notifyCadenceChanged(final int cadence) {
		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SensorListener sensorListener = getSensorListener();
				if (sensorListener != null) {
					sensorListener.onCadenceChanged(cadence, FitnessEquipmentImpl.this);
				}
			}
		});
	}
	
	protected void notifyPowerChanged(final int power) {
		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SensorListener sensorListener = getSensorListener();
				if (sensorListener != null) {
					sensorListener.onPowerChanged(power, FitnessEquipmentImpl.this);
				}
			}
		});
	}

	protected int getTrainingType() {
		return trainingType;
	}

	protected double getCircumference() {
		// Combines the trainer current at call time with the parameters snapshot from
		// construction.
		return Utils.getInstance(getContext()).getCircumference(getTrainer(), parameters);
	}

	protected double getScaleFactor() {
		return scaleFactor;
	}

	protected PedalingAnalyzable.PedalingAnalysisListener getPedalingAnalysisListener() {
		SensorListener sensorListener = getSensorListener();
		// Pedaling analysis reuses the single sensor listener. It is returned only when that
		// listener also implements PedalingAnalysisListener, and otherwise null, so callers must
		// check for null.
		if (sensorListener instanceof PedalingAnalyzable.PedalingAnalysisListener) {
			return (PedalingAnalyzable.PedalingAnalysisListener) sensorListener;
		}
		return null;
	}

	/**
	 * From here on the methods give fixed values or do nothing, for equipment without these
	 * features, and subclasses override the ones they support.
	 */
	public boolean containsPower() {
		return false;
	}

	public int getCalibrationOffset() {
		return 0;
	}

	public int getCalibrationStatus() {
		return -2;
	}

	public double getCalibrationTargetSpeed() {
		return -1;
	}

	public void sendSlope(double slope) {
	}

	public void setCalibrationMode(boolean calibrate) {
	}

	public void setCalibrationType(int calibrationType) {
	}

	public void setFrequency(int frequency) {
	}

	public void setPedalingAnalysisMode(boolean pedalingAnalysing) {
	}

	public boolean supportsSlope() {
		return false;
	}

	public boolean isCalibrationSpeedOk() {
		return false;
	}

	public String getCalibrationFailureReason() {
		return null;
	}
}

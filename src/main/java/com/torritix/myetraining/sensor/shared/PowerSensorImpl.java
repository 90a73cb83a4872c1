/*
 * Base for power sensors that posts speed, distance, cadence and power readings to the
 * SensorListener on the main thread. It also gives default answers for offset, calibration and
 * pedaling-analysis calls. Circumference comes from the current trainer and from Parameters read
 * again from storage on each call.
 */
package com.torritix.myetraining.sensor.shared;

import android.content.Context;
import android.os.Handler;

import com.torritix.myetraining.sensor.PowerSensor;
import com.torritix.myetraining.utils.Utils;

/**
 * Implementation of power sensor
 */
public abstract class PowerSensorImpl extends SensorImpl implements PowerSensor {

	protected PowerSensorImpl(long userId, Context context) {
		super(userId, context);
	}

	public boolean supportsPedalingAnalysis() {
		return Utils.getInstance(getContext()).supportsPedalingAnalysis(getTrainer());
	}

	protected double getCircumference() {
		// Unlike FitnessEquipmentImpl, parameters are fetched anew on every call through
		// SensorImpl.getParameters, so edits to them take effect without recreating the sensor.
		return Utils.getInstance(getContext()).getCircumference(getTrainer(), getParameters());
	}

	protected void notifySpeedChanged(final double currentSpeed) {
		// The listener is read when the runnable runs on the main thread, not when the reading is
		// posted, so a cleared listener simply receives nothing.
		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SensorListener sensorListener = getSensorListener();
				if (sensorListener != null) {
					sensorListener.onSpeedChanged(currentSpeed, PowerSensorImpl.this);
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
					sensorListener.onDistanceChanged(distance, PowerSensorImpl.this);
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
					sensorListener.onCadenceChanged(cadence, PowerSensorImpl.this);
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
					sensorListener.onPowerChanged(power, PowerSensorImpl.this);
				}
			}
		});
	}

	/**
	 * pause and resume are empty here, and subclasses override them where needed.
	 */
	public void pause() {
	}

	/**
	 * Reports that an offset exists, while setOffset ignores its argument and getOffset returns 0.
	 * Subclasses that support offsets must override all three together.
	 */
	public boolean hasOffset() {
		return true;
	}

	public void resume() {
	}

	public void setOffset(int offsetInNewtons) {
	}

	public int getOffset() {
		return 0;
	}

	public void setCalibrationType(int calibrationType) {
	}

	public void setCalibrationMode(boolean calibrate) {
	}

	public void setPedalingAnalysisMode(boolean pedalingAnalysing) {
	}

	public void setFrequency(int frequency) {
	}

	public int getCalibrationStatus() {
		return -2;
	}
	
	public int getCalibrationOffset() {
		// Returns -1 here, whereas FitnessEquipmentImpl returns 0 for the same call.
		return -1;
	}
	
	public boolean requestOffset() {
		return false;
	}

	public boolean isCalibrationSpeedOk() {
		return false;
	}
	
	public String getCalibrationFailureReason() {
		return null;
	}

	@Override
	public boolean isCtf() {
		return false;
	}
}

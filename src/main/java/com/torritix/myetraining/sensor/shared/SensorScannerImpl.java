/*
 * Base for sensor scanners that reports each found device to a single OnDeviceFoundListener and
 * looks up the user's trainer and parameters on demand. The SCAN_TYPE constants give each sensor
 * kind its own bit, so subclasses can combine them in one int.
 */
package com.torritix.myetraining.sensor.shared;

import android.content.Context;

import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.SensorScanner;

public abstract class SensorScannerImpl implements SensorScanner {

	/**
	 * Each value is a distinct single bit from 0x01 to 0x80, so kinds combine with OR and are
	 * tested with AND. For example, SCAN_TYPE_HRM | SCAN_TYPE_CAD is 0x14.
	 */
	protected static final int SCAN_TYPE_FEC = 0x20;
	protected static final int SCAN_TYPE_HRM = 0x10;
	protected static final int SCAN_TYPE_PWR = 0x08;
	protected static final int SCAN_TYPE_CAD = 0x04;
	protected static final int SCAN_TYPE_SPD = 0x02;
	protected static final int SCAN_TYPE_CSC = 0x01;
	
	/**
	 * Zero has no bits set, so it matches no kind.
	 */
	protected static final int SCAN_TYPE_NONE = 0;
	
	protected static final int SCAN_TYPE_NAW = 0x80;
	protected static final int SCAN_TYPE_RAX = 0x40;

	private final Context context;
	private OnDeviceFoundListener deviceFoundListener;
	private final long userId;

	protected SensorScannerImpl(long userId, Context context) {
		this.userId = userId;
		// Kept as passed rather than converted to the application context.
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}
	
	/**
	 * @return the {@link Trainer}
	 */
	protected Trainer getTrainer() {
		TrainerHelper trainerHelper = TrainerHelper.getInstance(context);
		User user = UserHelper.getInstance(context).getUser(userId);
		// Falls back to trainer id 0 when the user record is absent.
		return trainerHelper.getTrainer(user == null ? 0 : user.getTrainerId());
	}

	/**
	 * Notifies that a device has been found
	 * 
	 * @param deviceInfo
	 */
	protected void notifyDeviceFound(DeviceInfo deviceInfo) {
		OnDeviceFoundListener deviceFoundListener = this.deviceFoundListener;
		if (deviceFoundListener != null) {
			// Called synchronously on the caller's thread, unlike the main-thread posting in
			// SensorImpl, and skipped when no listener is set.
			deviceFoundListener.onDeviceFound(deviceInfo);
		}
	}

	/**
	 * @return the {@link Parameters}
	 */
	protected Parameters getParameters() {
		return ParametersHelper.getInstance(context).getParameters(userId);
	}

	/** {@inheritDoc} */
	public void setOnDeviceFoundListener(OnDeviceFoundListener deviceFoundListener) {
		this.deviceFoundListener = deviceFoundListener;
	}

}

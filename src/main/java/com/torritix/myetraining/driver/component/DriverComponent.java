package com.torritix.myetraining.driver.component;

import android.os.Bundle;

import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Parameters;

/**
 * Thin interface above {@link Driver}. This provides a mean to obtain driver
 * status or to inject driver parameters. Empty implementations must do nothing.
 * 
 */
public interface DriverComponent extends Driver {
	/**
	 * The two request ids are distinct so that the Bluetooth and location request results can be
	 * told apart.
	 */
	int ENABLE_BLUETOOTH_REQUEST_ID = 1;

	int ENABLE_LOCATION_REQUEST_ID = 2;

	int getCurrentHeartRate();

	int getOutOfRange();

	Parameters getParameters();

	void onDestroy();

	void restoreState(Bundle bundle);

	Bundle saveState();

	void sendLevelValue(int level);

	void sendResistanceValue(int currentResistance);

	void sendSlopeValue(double slope);

	void setDriverListener(Driver.DriverListener listener);

	boolean supportsSlope();
}

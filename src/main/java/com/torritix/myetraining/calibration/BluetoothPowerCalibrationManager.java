/*
 * Calibrates a Bluetooth power sensor that reports speed as well as the calibration status and
 * offset. On first creation it checks the default Bluetooth adapter. If Bluetooth is off, it asks
 * the user to enable it and calls setup only on a result other than cancelled; if there is no
 * adapter, setup does not run and the delegate is not notified. startCalibration connects the
 * sensor, and the first speed sample starts a poll that runs once per second and moves through
 * phases 0 to 3. Status -2 only logs a message and leaves the phase unchanged.
 */
package com.torritix.myetraining.calibration;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.PowerSensor;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.bluetooth.BluetoothPowerSensor;

public class BluetoothPowerCalibrationManager extends CalibrationManagerFragment {

	//*********************
	//* Static attributes *
	//*********************
	
	private static final double THRESHOLD_SPEED = 23.0;
	private static final long UPDATE_INTERVAL = 1000; // 1 secondo
	/**
	 * This request code ties the enable-Bluetooth request to its result in onActivityResult.
	 */
	private static final int ENABLE_BLUETOOTH_REQUEST_ID = 1001;
 	
	//**********************
	//* Instance attributes *
	//**********************
	private double currentSpeed;
	private long lastSpeedTime;
	private boolean firstSpeedReceived;
	private PowerSensor powerSensor;
	
	private int currentPhase = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            updateValues();
            handler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

	//**********************************
	//* Activity lifecycle listener(s) *
	//**********************************

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ENABLE_BLUETOOTH_REQUEST_ID){
			// On cancel, only a toast is shown; setup is not called, so the delegate receives no
			// setup callback.
			if(resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), R.string.message_bluetooth_mandatory, Toast.LENGTH_LONG).show();
			}else
				setup();
		}else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		if(b==null)
		{
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null) { // the device has Bluetooth hardware
				// If Bluetooth is already enabled, setup runs at once. Otherwise setup waits for
				// the user's answer, which arrives in onActivityResult.
				if(!bluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH_REQUEST_ID);
				}else
					setup();
			}
		}
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		disconnect();
		super.onDestroy();
	}

	//*******************
	//* Convenient methods *
	//*******************

	private void setup() {
		User user = getUser();
		long userId = 0;
		if(user!=null)
			userId = user.getId();
		Context context = getContext();
		Parameters parameters = getParameters();
		// The address stays null if reading it throws. TextUtils.isEmpty treats null the same as
		// an empty string, so no sensor is created in either case.
		String address = null;
		try{
			 address = parameters.getTrainerAddress();
		}catch(Exception e){
			e.printStackTrace();
		}
		if(!TextUtils.isEmpty(address)) {
			powerSensor = new BluetoothPowerSensor(address, userId, context);
			powerSensor.setCalibrationMode(true);
		}
		// The delegate is told true only when a sensor was created.
		if(delegate!=null)
			delegate.onCalibrationManagerSetup(powerSensor!=null?true:false); 
	}

	@Override
	public void startCalibration() {
		super.startCalibration();
		// This requires that setup created powerSensor; this sensor is the one source of both
		// speed and calibration data.
		powerSensor.setSensorListener(this);
		powerSensor.setLogListener(this);
		powerSensor.connect();
		currentSpeed = -1;
		lastSpeedTime = 0L;
	}

	@Override
	public int getOffset() {
		return powerSensor!=null?powerSensor.getCalibrationOffset():0;
	}

	@Override
	public long getLastSpeedTime() {
		return lastSpeedTime;
	}

	@Override
	public double getCurrentSpeed() {
		return currentSpeed;
	}

	@Override
	protected void triggerFailure() {
		handler.removeCallbacks(updateTask);
		currentPhase = 3;
		notifyFailureInternal();
	}

	//***********************************
	//* SensorListener listener(s) *
	//***********************************
	@Override
	public void onSpeedChanged(double speed, Sensor sensor) {
		if(!firstSpeedReceived) {
			firstSpeedReceived = true;
			// Polling starts only after the first speed sample, so the phase stays at -1 until the
			// sensor reports speed.
			handler.post(updateTask);
			currentPhase = 0;
			notifyPhaseChanged(0);
		}
		currentSpeed = speed;
		lastSpeedTime = System.currentTimeMillis();
	}
	
	//*******************
	//* Convenient methods *
	//*******************

	/**
	 * Disconnette il sensore e pulisce l'handler a disposizione della classe
	 */
	private void disconnect() {
        handler.removeCallbacks(updateTask);
		if(powerSensor!=null) {
			powerSensor.disconnect();
			powerSensor.setSensorListener(null);
		}
	}
	
	// Phases: 0 started, 1 waiting for speed, 2 in progress, 3 done; status -2 = unavailable, 1 = failed, 2 = done
	private void updateValues() {
		int calibrationStatus = powerSensor.getCalibrationStatus();
		log("Update value, firstSpeedReceived "+firstSpeedReceived+", calibrationStatus "+calibrationStatus);
		// Status -2 is checked on every poll. Polling continues, so the phases resume if a later
		// status differs.
		if(calibrationStatus==-2)
			log("Calibration unavailable!");
		else {
			if (currentPhase == 0 && firstSpeedReceived) {
				currentPhase = 1;
				notifyPhaseChanged(currentPhase);
				log("Phase changed to INCREASE");
			}else if(currentPhase == 1) {
				if(calibrationStatus == 2 || calibrationStatus == 1) {
					currentPhase = 3;
					notifyPhaseChanged(currentPhase);
					log("Phase changed to DONE, status "+calibrationStatus);
					if(calibrationStatus == 1)
						notifyFailureInternal();
					else {
						notifySuccess(powerSensor.getCalibrationOffset());
					}
				}else {
					// Example: a speed of 22.9 keeps the phase at 1 and sends an update, while
					// 23.0 moves it to 2. A final status reported first ends the calibration
					// directly from phase 1.
					if(currentSpeed>=THRESHOLD_SPEED) {
						currentPhase = 2;
						notifyPhaseChanged(currentPhase);
						log("Threshold speed reached");
					}else {
						notifyUpdate();
						log("Waiting for speed to increase (speed "+currentSpeed+")");
					}
				}
			} else if (currentPhase == 2 && (calibrationStatus == 2 || calibrationStatus == 1)) {
				// In phase 2 only a final status of 1 or 2 changes anything; other values leave
				// the phase unchanged.
				currentPhase = 3;
				notifyPhaseChanged(currentPhase);
				log("Phase changed to DONE, status "+calibrationStatus);
				if(calibrationStatus == 1)
					notifyFailureInternal();
				else
					notifySuccess(powerSensor.getCalibrationOffset());
			}			
		}
	}

	private void notifyFailureInternal() {
		// Failure codes: 0 when no speed was ever received, 1 when the sensor says the calibration
		// speed was not reached, 2 together with the sensor's reason text, and -1 otherwise.
		if(lastSpeedTime==0)
			notifyFailure(0);
		else {
			if(!powerSensor.isCalibrationSpeedOk())
				notifyFailure(1);
			else if(!TextUtils.isEmpty(powerSensor.getCalibrationFailureReason()))
				notifyFailure(2, powerSensor.getCalibrationFailureReason());
			else
				notifyFailure(-1);			
		}
	}

}

/*
 * Calibrates a power meter over ANT using two sensors built from the same trainer address. A
 * speed-and-cadence sensor supplies speed, and a power sensor in calibration mode reports the
 * status and offset. startCalibration connects only the speed sensor. The first speed sample then
 * connects the power sensor, sets phase 0 and starts a poll that runs once per second. The poll
 * moves the phase from 0 to 1, then to 2 once speed reaches 23.0, and to 3 when the power sensor
 * reports status 1 (failed) or 2 (done).
 */
package com.torritix.myetraining.calibration;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.PowerSensor;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.SpeedAndCadenceSensor;
import com.torritix.myetraining.sensor.ant.AntPowerSensor;
import com.torritix.myetraining.sensor.ant.AntSpeedAndCadenceSensor;

public class AntPlusPowerCalibrationManager extends CalibrationManagerFragment {

	//*********************
	//* Static attributes *
	//*********************
	
	private static final double THRESHOLD_SPEED = 23.0;
	private static final long UPDATE_INTERVAL = 1000; // 1 secondo
 	
	//**********************
	//* Instance attributes *
	//**********************
	private double currentSpeed;
	/**
	 * A value of 0 means no speed sample has arrived since startCalibration, which
	 * notifyFailureInternal reports as code 0.
	 */
	private long lastSpeedTime;
	private boolean firstSpeedReceived;
	private SpeedAndCadenceSensor cscSensor;
	private PowerSensor powerSensor;
	
	/**
	 * The phase stays at -1 until the first speed sample sets it to 0.
	 */
	private int currentPhase = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The task re-posts itself every second until triggerFailure or disconnect removes it.
     */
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

	@Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		if(b==null)
			setup();
	}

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
		int address = 0;
		try{
			 address = Integer.parseInt(parameters.getTrainerAddress());
		}catch(Exception e){
			e.printStackTrace();
		}
		if(address>0) {
			cscSensor = new AntSpeedAndCadenceSensor(address, -1, userId, false, context);
		}
		// The same address string is parsed again for the power sensor. Because both parses use
		// the same input, either both sensors are created or neither is.
		address = 0;
		try{
			 address = Integer.parseInt(parameters.getTrainerAddress());
		}catch(Exception e){
			e.printStackTrace();
		}
		if(address>0) {
			powerSensor = new AntPowerSensor(address, userId, context);
			powerSensor.setCalibrationMode(true);
		}
		// The delegate is told true only if both sensors exist, because speed comes from one
		// sensor and calibration from the other.
		if(delegate!=null)
			delegate.onCalibrationManagerSetup((cscSensor!=null && powerSensor!=null?true:false)); 
	}

	@Override
	public void startCalibration() {
		super.startCalibration();
		// This requires that setup created cscSensor. The power sensor is not connected here.
		cscSensor.setSensorListener(this);
		cscSensor.setLogListener(this);
		cscSensor.connect();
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
	// The power sensor is connected only once the first speed value arrives
	@Override
	public void onSpeedChanged(double speed, Sensor sensor) {
		// Only the first sample connects the power sensor and starts polling; later samples just
		// update the speed and its time.
		if(!firstSpeedReceived) {
			firstSpeedReceived = true;
			powerSensor.setSensorListener(this);
			powerSensor.connect();
			// Polling starts here rather than in startCalibration, so the poll does not read the
			// power sensor before it is connected.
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
	 * Disconnette i sensori e pulisce l'handler a disposizione della classe
	 */
	private void disconnect() {
        handler.removeCallbacks(updateTask);
		if(cscSensor!=null) {
			cscSensor.disconnect();
			cscSensor.setSensorListener(null);
		}
		if(powerSensor!=null) {
			powerSensor.disconnect();
			powerSensor.setSensorListener(null);
		}
	}
	
	// Phases: 0 started, 1 waiting for speed, 2 in progress, 3 done; status 1 = failed, 2 = done
	private void updateValues() {
		int calibrationStatus = powerSensor.getCalibrationStatus();
		log("Update value, firstSpeedReceived "+firstSpeedReceived+", calibrationStatus "+calibrationStatus);
		// firstSpeedReceived is already true when polling begins, so phase 0 moves to 1 on the
		// first poll.
		if (currentPhase == 0 && firstSpeedReceived) {
			currentPhase = 1;
			notifyPhaseChanged(currentPhase);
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
				// Example: a speed of 22.9 keeps the phase at 1 and sends an update, while 23.0
				// moves it to 2. A final status is checked before speed, so it can end the
				// calibration while still in phase 1.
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
			currentPhase = 3;
			notifyPhaseChanged(currentPhase);
			log("Phase changed to DONE, status "+calibrationStatus);
			if(calibrationStatus == 1)
				notifyFailureInternal();
			else {
				notifySuccess(powerSensor.getCalibrationOffset());
			}
		}
	}

	private void notifyFailureInternal() {
		// Code 1 depends on the power sensor's own isCalibrationSpeedOk, not on THRESHOLD_SPEED.
		// Code 0 means no speed sample was ever received.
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

/*
 * Runs a trainer calibration through an ANT fitness-equipment sensor built from the trainer
 * address in the parameters. setup creates the sensor in calibration mode and tells the delegate
 * whether this succeeded. startCalibration connects the sensor and starts a poll on the main
 * looper that runs once per second. Each poll reads the sensor's calibration status and advances
 * the phase: from 0 to 2 if no pedaling is needed, otherwise to 1 while waiting for speed, and
 * finally to 3 with success or failure. onSpeedChanged only records the speed and its time, which
 * the poll and the failure reporting read.
 */
package com.torritix.myetraining.calibration;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.FitnessEquipment;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.ant.AntFitnessEquipment;

public class AntFitnessEquipmentCalibrationManager extends CalibrationManagerFragment {

	//*********************
	//* Static attributes *
	//*********************

	private static final long UPDATE_INTERVAL = 1000; // 1 secondo
 	
	//**********************
	//* Instance attributes *
	//**********************
	private double currentSpeed;
	/**
	 * This is the wall-clock time of the last speed sample. A value of 0 means no speed has
	 * arrived, which notifyFailureInternal reports as code 0.
	 */
	private long lastSpeedTime;
	private boolean firstSpeedReceived;
	private FitnessEquipment fec;
	
	/**
	 * The phase is -1 until startCalibration sets it to 0; updateValues then moves it toward 3.
	 */
	private int currentPhase = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The task re-posts itself after each run, so polling continues every second until
     * triggerFailure or disconnect removes it.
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

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		// setup runs only when there is no saved state.
		if(b==null)
			setup();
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
		int address = 0;
		try{
			 // A missing or non-numeric address is caught here and leaves address at 0, so no
			 // sensor is created.
			 address = Integer.parseInt(parameters.getTrainerAddress());
		}catch(Exception e){
			e.printStackTrace();
		}
		if(address>0) {
			fec = new AntFitnessEquipment(address, -1, userId, context);
			fec.setCalibrationMode(true);
			int type = getCalibrationType();
			fec.setCalibrationType(type);
		}
		
		// The delegate is told true only when a sensor was created.
		if(delegate!=null)
			delegate.onCalibrationManagerSetup((fec!=null?true:false)); 
	}

	@Override
	public void startCalibration() {
		super.startCalibration();
		currentPhase = 0;
		// This requires that setup created fec; if the delegate was told false, these calls would
		// fail.
		fec.setSensorListener(this);
		fec.setLogListener(this);
		fec.connect();
		handler.post(updateTask);
		notifyPhaseChanged(0);
		// Resetting speed to -1 and the time to 0 makes notifyFailureInternal report code 0 until
		// a new speed sample arrives.
		currentSpeed = -1;
		lastSpeedTime = 0L;		
	}

	@Override
	public int getOffset() {
		// When there is no sensor, the offset is 0.
		return fec!=null?fec.getCalibrationOffset():0;
	}

	@Override
	public double getRequiredSpeed() {
		if(fec!=null)
			return fec.getCalibrationTargetSpeed();
		else
			return super.getRequiredSpeed();
	}

	@Override
	public double getCurrentSpeed() {
		return currentSpeed;
	}

	@Override
	public long getLastSpeedTime() {
		return lastSpeedTime;
	}

	@Override
	protected void triggerFailure() {
		// Polling stops first, so a later poll cannot report another phase change after the
		// failure is reported.
		handler.removeCallbacks(updateTask);
		currentPhase = 3;
		notifyFailureInternal();
	}

	//***********************************
	//* SensorListener listener(s) *
	//***********************************
	@Override
	public void onSpeedChanged(double speed, Sensor sensor) {
		if(!firstSpeedReceived)
			firstSpeedReceived = true;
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
		if(fec!=null) {
			fec.disconnect();
			fec.setSensorListener(null);
		}
	}
	
	// Phases: 0 started, 1 waiting for speed, 2 in progress, 3 done; status 1 = failed, 2 = done
	private void updateValues() {
		int calibrationStatus = fec.getCalibrationStatus();
		log("Update value, firstSpeedReceived "+firstSpeedReceived+", calibrationSpeedOk "+fec.isCalibrationSpeedOk()+", calibrationStatus "+calibrationStatus);
		// Example: once the first speed has been received, the next poll moves phase 0 to 2 when
		// isWithoutPedaling is true, or to 1 when it is false.
		if (currentPhase == 0 && firstSpeedReceived) {
			if(isWithoutPedaling())
				currentPhase = 2;
			else
				currentPhase = 1;
			notifyPhaseChanged(currentPhase);
			log("Calibration started, phase "+currentPhase);
		}else if(currentPhase == 1) {
			// A status of 2 or 1 ends the calibration here, even before the target speed is
			// reported as reached.
			if(calibrationStatus == 2 || calibrationStatus == 1) {
				currentPhase = 3;
				notifyPhaseChanged(currentPhase);
				log("Phase changed to DONE, status "+calibrationStatus);
				if(calibrationStatus == 1)
					notifyFailureInternal();
				else {
					notifySuccess(fec.getCalibrationOffset());
				}
			}else {
				if(fec.isCalibrationSpeedOk()) {
					currentPhase = 2;
					notifyPhaseChanged(currentPhase);
					log("Threshold speed reached");
				}else {
					log("Waiting for speed to increase (speed "+currentSpeed+")");
					notifyUpdate();
				}
			}
		} else if (currentPhase == 2 && (calibrationStatus == 2 || calibrationStatus == 1)) {
			currentPhase = 3;
			notifyPhaseChanged(currentPhase);
			log("Phase changed to DONE, status "+calibrationStatus);
			if(calibrationStatus == 1)
				notifyFailureInternal();
			else {
				notifySuccess(fec.getCalibrationOffset());
			}
		}
	}

	private void notifyFailureInternal() {
		// Failure codes: 0 when no speed was ever received, 1 when the sensor says the calibration
		// speed was not reached, 2 together with the sensor's reason text, and -1 otherwise.
		if(lastSpeedTime==0)
			notifyFailure(0);
		else {
			if(!fec.isCalibrationSpeedOk())
				notifyFailure(1);
			else if(!TextUtils.isEmpty(fec.getCalibrationFailureReason()))
				notifyFailure(2, fec.getCalibrationFailureReason());
			else
				notifyFailure(-1);			
		}
	}

}

/*
 * Runs a trainer calibration as a retained, UI-less fragment. It connects a speed-and-cadence
 * sensor and, where one is configured, a power sensor, then steps through warm-up and two or three
 * reference stages taken from a transition table. Sensor callbacks are relayed through a
 * main-looper handler into onSpeedChanged and onPowerChanged, which keep the latest values and
 * re-arm watchdogs; the first sample starts the phases and a once-per-second collector. Two worker
 * timers count down the warm-up and measure how long speed and power stay within tolerance,
 * posting goAhead once a stage has held. Watchdog silence triggers a reset, and more than
 * MAX_RESET_COUNT consecutive resets marks the run FAILED.
 */
package com.torritix.myetraining.real.calibration2016;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.driver.Driver;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.real.RealMap;
import com.torritix.myetraining.sensor.FitnessEquipment;
import com.torritix.myetraining.sensor.PowerSensor;
import com.torritix.myetraining.sensor.Sensor;
import com.torritix.myetraining.sensor.SensorFactory;
import com.torritix.myetraining.sensor.SpeedAndCadenceSensor;
import com.torritix.myetraining.sensor.ant.AntSensorFactory;
import com.torritix.myetraining.sensor.bluetooth.BluetoothSensorFactory;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RealCalibrationManagerFragment extends Fragment
		implements RealCalibrationManager {

	/**
	 * All four watchdog delays are ten seconds, so the Bluetooth branches in onSpeedChanged and
	 * onPowerChanged end up choosing the same delay.
	 */
	private static final long INTERVAL_WATCHDOG_SPEED_AND_CADENCE = 10 * 1000;
	private static final long INTERVAL_WATCHDOG_SPEED_AND_CADENCE_BLE = 10 * 1000;
	private static final long INTERVAL_WATCHDOG_POWER_BLE = 10 * 1000;
	private static final long INTERVAL_WATCHDOG_POWER = 10 * 1000;
	/**
	 * After a reset, both sensors are reconnected one second later, and WHAT_RESET re-checks six
	 * seconds after the reset.
	 */
	private static final long INTERVAL_RECONNECT_UPON_RESET = 1 * 1000;
	private static final long INTERVAL_RESET = 6 * 1000;
	/**
	 * If no first sample arrives within 45 seconds of start, WHAT_NO_INCOMING_DATA disconnects and
	 * reports failure. onIncomingData removes this message when data does arrive.
	 */
	private static final long INTERVAL_NO_INCOMING_DATA = 45 * 1000;
	/**
	 * The collector's onTick compares with ">", so the run fails only once resetCount reaches 3,
	 * for example after resets at 0, 6 and 12 seconds with no data in between.
	 */
	private static final int MAX_RESET_COUNT = 2;

	/**
	 * Called on the sensors' own threads, so each reading is turned into a handler message and all
	 * state changes happen on the main looper.
	 */
	private class InnerSensorListener implements Sensor.SensorListener, Sensor.LogListener {

		@Override
		public void onSpeedChanged(double speed, Sensor sensor) {
			// Drops readings that arrive between stop() and the delayed disconnect.
			if (stopped) {
				return;
			}

			// Only the CSC sensor's speed is used; speed from any other sensor attached to this
			// listener is ignored.
			if (sensor == cscSensor) {
				if (handler != null) {
					handler.obtainMessage(InnerHandler.WHAT_SPEED_CHANGED, speed)
							.sendToTarget();
				}
			}
		}

		@Override
		public void onCadenceChanged(int rpm, Sensor sensor) {

		}

		@Override
		public void onPowerChanged(int power, Sensor sensor) {
			if (stopped) {
				return;
			}

			// With a power sensor, only its readings count. Without one, the listener is attached
			// only to the CSC sensor, so any power value it reports is accepted.
			if (powerSensor != null) {
				if (sensor == powerSensor) {
					if (handler != null) {
						// Power travels in arg1; arg2 is not read by the handler.
						handler.obtainMessage(InnerHandler.WHAT_POWER_CHANGED,
								power, -1).sendToTarget();
					}
				}
			} else {
				if (handler != null) {
					handler.obtainMessage(InnerHandler.WHAT_POWER_CHANGED,
							power, -1).sendToTarget();
				}
			}
		}

		@Override
		public void onDistanceChanged(double km, Sensor sensor) {

		}

		@Override
		public void onHeartRateChanged(int heartRate, Sensor sensor) {

		}

		@Override
		public void onDisconnected(Sensor sensor) {

		}

		@Override
		public void onPowerSentChanged(byte[] bytes) {

		}

		@Override
		public void onLog(String tag, String msg) {
			Logging.debug("SENSOR", tag);
		}
	}

	/**
	 * Static, holding the fragment weakly, so delayed messages queued for up to 45 seconds do not
	 * keep a destroyed fragment alive; messages that arrive after collection are dropped.
	 */
	private static class InnerHandler extends Handler {

		public static final int WHAT_NO_INCOMING_DATA = 0;
		public static final int WHAT_CONNECT_SPEED_AND_CADENCE = 1;
		public static final int WHAT_WATCHDOG_SPEED_AND_CADENCE = 2;
		public static final int WHAT_RESET = 3;
		public static final int WHAT_CONNECT_POWER = 4;
		public static final int WHAT_WATCHDOG_POWER = 5;
		public static final int WHAT_SPEED_CHANGED = 6;
		public static final int WHAT_POWER_CHANGED = 7;

		private final WeakReference<RealCalibrationManagerFragment> reference;

		public InnerHandler(RealCalibrationManagerFragment fragment, Looper looper) {
			super(looper);
			this.reference = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			RealCalibrationManagerFragment fragment = reference.get();
			if (fragment == null) {
				return;
			}

			switch (msg.what) {
				case WHAT_CONNECT_SPEED_AND_CADENCE:
					fragment.connectCsc();
					break;

				case WHAT_WATCHDOG_SPEED_AND_CADENCE:
					// After a reset, watchdogs do not reset again; the WHAT_RESET re-check decides
					// instead. hasBeenReset is cleared only by fresh data.
					if (fragment.hasBeenReset) {
						return;
					}

					Logging.debug(TAG, "WATCHDOG_SPEED_AND_CADENCE triggered");
					fragment.reset();
					break;

				case WHAT_CONNECT_POWER:
					fragment.connectPower();
					break;

				case WHAT_WATCHDOG_POWER:
					if (fragment.hasBeenReset) {
						return;
					}

					Logging.debug(TAG, "WATCHDOG_POWER triggered");
					fragment.reset();
					break;

				case WHAT_SPEED_CHANGED:
					fragment.onSpeedChanged((double) msg.obj);
					break;

				case WHAT_POWER_CHANGED:
					fragment.onPowerChanged(msg.arg1);
					break;

				// No first sample within the timeout. Setting notifiedIncomingData stops a late
				// first sample from reporting success until connectCsc clears the flag again.
				case WHAT_NO_INCOMING_DATA:
					fragment.disconnect();
					if (fragment.delegate != null) {
						fragment.delegate.onIncomingData(false);
					}
					fragment.notifiedIncomingData = true;

					break;

				case WHAT_RESET:
					// The sensor that drives progress is power when it can be read and speed
					// otherwise. If that sensor has still not sent a sample since it reconnected,
					// reset again, which raises resetCount and schedules the next re-check.
					if ((fragment.canReadPower() && !fragment.firstPowerReceived) || (!fragment.canReadPower() && !fragment.firstSpeedReceived)) {
						fragment.reset();
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Arguments is a nested class, so these keys are built on its first use, after KEY_CREATOR has
	 * been set.
	 */
	private static class Arguments {

		public static final String USER = KEY_CREATOR.argument("USER");
		public static final String PARAMETERS = KEY_CREATOR.argument("PARAMETERS");
	}

	private static final KeyCreator KEY_CREATOR
			= KeyCreator.forClass(RealCalibrationManagerFragment.class);

	private static final String TAG = RealCalibrationManagerFragment.class.getSimpleName();
	/**
	 * In debug mode WarmupTimer uses 10 seconds instead of this value.
	 */
	private static final int WARMUP_DURATION_SECONDS = 10 * 60; // 10 minutes
	private static final long INTERVAL_PHASE_TIMER = 1000;
	/**
	 * Power is stable while each sample differs by no more than TOLERANCE_STABILITY_POWER from the
	 * previous one, and speed is stable while it stays within TOLERANCE_STABILITY_SPEED of the
	 * stage's required speed. Both must hold for seven one-second ticks.
	 */
	private static final long INTERVAL_STABILITY_POWER = 7 * 1000;
	private static final double TOLERANCE_STABILITY_POWER = 10;
	private static final double TOLERANCE_STABILITY_SPEED = 1.0;
	private static final long INTERVAL_STABILITY_SPEED = 7 * 1000;
	private static final long INTERVAL_SENSOR_COLLECTOR = 1000;

	/**
	 * User and parameters are read back from the arguments on each call to getUser and
	 * getParameters, not cached.
	 */
	public static RealCalibrationManagerFragment newInstance(User user, Parameters parameters) {
		Bundle arguments = new Bundle();
		arguments.putParcelable(Arguments.USER, user);
		arguments.putParcelable(Arguments.PARAMETERS, parameters);

		RealCalibrationManagerFragment fragment = new RealCalibrationManagerFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Set only when the host context implements Delegate, so every use must handle null.
	 */
	private RealCalibrationManager.Delegate delegate;

	private SpeedAndCadenceSensor cscSensor;
	private PowerSensor powerSensor;
	private Handler handler;

	private boolean firstSpeedReceived;
	private boolean firstPowerReceived;

	/**
	 * Maps a stage phase to the power stored for it. A missing key means the stage has not
	 * finished.
	 */
	private final SparseIntArray referenceValues = new SparseIntArray();
	/**
	 * Built once in setup, so the number of stages is fixed by the trainer known at that time.
	 */
	private final SparseIntArray transitionTable = new SparseIntArray();
	private final WarmupTimer warmupTimer = new WarmupTimer();
	private final PhaseTimer phaseTimer = new PhaseTimer();
	/**
	 * Starts as true, and only connectCsc clears it, so onIncomingData reports success at most
	 * once per CSC connect.
	 */
	private boolean notifiedIncomingData;

	// phases: -1 none, 0 warm up, 1-3 stages P1-P3, 4 done, 5 failed
	private int currentPhase = Phase.NONE;
	/**
	 * Written on the main looper by the handler callbacks and read by the timer threads on each
	 * tick.
	 */
	private int currentPower;
	private double currentSpeed;
	private Timer timer;
	private boolean stopped;
	/**
	 * Set by reset and cleared by the next power sample, or by the next speed sample when power
	 * cannot be read. While it is set the phase timer stops counting and the watchdogs do not
	 * reset again.
	 */
	private boolean hasBeenReset;
	private boolean debugMode;
	private boolean hasPowerOffset;
	/**
	 * While true, the phase timer neither counts power seconds nor collects samples. A stage that
	 * reads power therefore cannot advance until setPowerOffset or a fresh first power sample
	 * clears this flag.
	 */
	private boolean mustRequestPowerOffset;
	private String errorMessage;
	private int resetCount;

	/**
	 * One power sample per phase-timer tick. goAhead averages them, and the list is cleared on
	 * stage entry, on a power jump and on reset.
	 */
	private final ArrayList<Integer> stablePowers = new ArrayList<>();

	private final InnerSensorListener sensorListener = new InnerSensorListener();

	public RealCalibrationManagerFragment() {
		notifiedIncomingData = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the sensors, timers and handler across configuration
		// changes. setup runs only when there is no saved state.
		setRetainInstance(true);

		if (savedInstanceState == null) {
			setup();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// onAttach runs before onCreate, so the delegate is already set when setup reports
		// onRealCalibrationManagerSetup.
		if (context instanceof RealCalibrationManager.Delegate) {
			delegate = (RealCalibrationManager.Delegate) context;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Until the activity exists, errorMessage is null and getErrorMessage returns null.
		errorMessage = getString(R.string.message_connection_lost);
	}

	@Override
	public void onDetach() {
		delegate = null;
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// The disconnect that stop posts still runs 250 ms later on the handler.
		stop();
		super.onDestroy();
	}

	@Override
	public void start() {
		Logging.debug(TAG, "start() called");
		// Returning to NONE makes the first sample's goAhead enter WARM_UP. Only the CSC sensor is
		// connected here; power is connected once speed has arrived.
		clear();
		stopped = false;
		if (handler != null)
			handler.obtainMessage(InnerHandler.WHAT_CONNECT_SPEED_AND_CADENCE)
					.sendToTarget();

		if (delegate != null) {
			delegate.onConnectionStarted();
		}

		if (handler != null){
			Message message = handler.obtainMessage(InnerHandler.WHAT_NO_INCOMING_DATA);
			handler.sendMessageDelayed(message, INTERVAL_NO_INCOMING_DATA);
		}
	}

	@Override
	public void stop() {
		Logging.debug(TAG, "stop()");
		// Set first so the listener drops readings at once, even though the sensors stay connected
		// for another 250 ms.
		stopped = true;

		if (handler != null) {
			handler.removeMessages(InnerHandler.WHAT_WATCHDOG_POWER);
			handler.removeMessages(InnerHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE);
			handler.removeMessages(InnerHandler.WHAT_RESET);
		}

		stopCollector();
		warmupTimer.stop();
		phaseTimer.stop();

		if (cscSensor != null) {
			// Disconnect is posted rather than run now, so the sensor is still connected when
			// resetBrake is issued.
			cscSensor.resetBrake();
		}

		if (handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					disconnect();
				}
			}, INTERVAL_DELAYED_DISCONNECT);
		}

		// Cleared so that after the next start the first samples are treated as first samples
		// again.
		firstPowerReceived = false;
		firstSpeedReceived = false;

		currentPower = 0;
		currentSpeed = 0;
		mustRequestPowerOffset = false;
	}

	private void clear() {
		currentPhase = Phase.NONE;
		referenceValues.clear();
	}

	@Override
	public void abort() {
		disconnect();
		if (handler != null) {
			handler.removeMessages(InnerHandler.WHAT_NO_INCOMING_DATA);
			handler.removeMessages(InnerHandler.WHAT_RESET);
		}
		delegate.onIncomingData(false);
		notifiedIncomingData = true;
		Logging.debug(TAG, "connection aborted");
	}

	@Override
	public double getRequiredSpeed() {
		double required = 0;
		if (currentPhase == Phase.P1) {
			required = RealMap.getInstance(getContext()).getP1ReferenceSpeed();
		} else if (currentPhase == Phase.P2) {
			required = RealMap.getInstance(getContext()).getP2ReferenceSpeed();
		} else if (currentPhase == Phase.P3) {
			required = RealMap.getInstance(getContext()).getP3ReferenceSpeed();
		}

		return required;
	}

	@Override
	public Pair<Double, Double> getToleranceSpeedRange() {
		// Returns -1 for both bounds outside a stage. The lower bound is clamped at zero: a
		// reference of 0.5 gives min 0 and max 1.5.
		double min = -1, max = -1;
		if (currentPhase == Phase.P1 || currentPhase == Phase.P2
				|| currentPhase == Phase.P3) {
			double referenceSpeed = getRequiredSpeed();
			min = Math.max(0, referenceSpeed - TOLERANCE_STABILITY_SPEED);
			max = referenceSpeed + TOLERANCE_STABILITY_SPEED;
		}
		return new Pair<>(min, max);
	}

	@Override
	public boolean canReadPower() {
		if (powerSensor != null) {
			return true;
		}

		Trainer trainer = getTrainer();
		return Trainer.hasIntegratedErgometer(trainer != null ? trainer.getCode() : 0);
	}

	@Override
	public int getNumberOfStages() {
		Trainer trainer = getTrainer();
		int code = trainer != null ? trainer.getCode() : 0;

		// These trainer codes use two stages. Every other code, including 0 for an unknown
		// trainer, uses three.
		if (code == 52
				|| code == 67
				|| code == 70) {
			return 2;
		} else {
			return 3;
		}
	}

	@Override
	public int getP1() {
		// SparseIntArray.get returns 0 for a missing key, so indexOfKey separates "not measured"
		// (-1) from a stored 0.
		if (referenceValues.indexOfKey(Phase.P1) >= 0) {
			return referenceValues.get(Phase.P1);
		}

		return -1;
	}

	@Override
	public int getP2() {
		if (referenceValues.indexOfKey(Phase.P2) >= 0) {
			return referenceValues.get(Phase.P2);
		}

		return -1;
	}

	@Override
	public int getP3() {
		if (referenceValues.indexOfKey(Phase.P3) >= 0) {
			return referenceValues.get(Phase.P3);
		}

		return -1;
	}

	@Override
	public void setP1(int value) {
		if (currentPhase == Phase.P1) {
			currentPower = value;
			goAhead();
		}
	}

	@Override
	public void setP2(int value) {
		if (currentPhase == Phase.P2) {
			currentPower = value;
			goAhead();
		}
	}

	@Override
	public void setP3(int value) {
		// Throws on two-stage trainers whatever the current phase.
		if (getNumberOfStages() == 2) {
			throw new IllegalStateException("Cannot set P3 for a 2-stage calibration!");
		}

		if (currentPhase == Phase.P3) {
			currentPower = value;
			goAhead();
		}
	}

	@Override
	public void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	@Override
	public boolean isDebugMode() {
		return debugMode;
	}

	@Override
	public int getCurrentPhase() {
		return currentPhase;
	}

	@Override
	public String getErrorMessage() {
		// Maps an empty string to null, so callers only need a null check.
		return !TextUtils.isEmpty(errorMessage) ? errorMessage : null;
	}

	@Override
	public boolean mustRequestPowerOffset() {
		return mustRequestPowerOffset;
	}

	@Override
	public void setPowerOffset(int newOffsetValue) {
		if (powerSensor != null) {
			powerSensor.setOffset(newOffsetValue);
			mustRequestPowerOffset = false;
		}
	}

	@Override
	public boolean isPowerCtf() {
		if (powerSensor != null) {
			return powerSensor.isCtf();
		}

		return false;
	}

	private User getUser() {
		User user = null;
		// Any failure while unparceling the user is printed and treated as no user.
		try {
			Bundle arguments = getArguments();
			if (arguments != null) {
				user = arguments.getParcelable(Arguments.USER);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return user;
	}

	private Parameters getParameters() {
		Parameters parameters = null;
		Bundle arguments = getArguments();
		if (arguments != null) {
			parameters = arguments.getParcelable(Arguments.PARAMETERS);
		}

		return parameters;
	}

	private Trainer getTrainer() {
		User user = getUser();
		// Without a user, trainer id 0 is looked up.
		long id = user != null ? user.getTrainerId() : 0;

		Context context = getContext();
		return context != null ? TrainerHelper.getInstance(context).getTrainer(id) : null;
	}

	private void setup() {
		// The handler is bound to the main looper, so handler messages and posted runnables run
		// there whatever thread sends them.
		handler = new InnerHandler(this, Looper.getMainLooper());
		setupMap();
		clear();
		setupSensors();
		setupTransitions();

		if (delegate != null) {
			delegate.onRealCalibrationManagerSetup(cscSensor != null);
		}
	}

	private void setupMap() {

	}

	private void setupSensors() {
		Context context = getContext();
		Trainer trainer = getTrainer();

		User user = getUser();
		long userId = user != null ? user.getId() : 0;

		Parameters parameters = getParameters();

		SensorFactory bluetoothFactory = new BluetoothSensorFactory(userId, context);
		SensorFactory antFactory = new AntSensorFactory(userId, context);

		// Missing parameters default to ANT. ANT and ANT_FE use the ANT factory; every other type
		// uses Bluetooth.
		int trainerSensorType = Constants.SensorType.ANT;
		if (parameters != null) {
			trainerSensorType = parameters.getTrainerSensorType();
		}

		if (trainerSensorType == Constants.SensorType.ANT
				|| trainerSensorType == Constants.SensorType.ANT_FE) {
			cscSensor = antFactory.createSpeedAndCadenceSensor(-1);
		} else {
			cscSensor = bluetoothFactory.createSpeedAndCadenceSensor(-1);
		}

		int powerSensorType = Constants.SensorType.ANT;
		if (parameters != null) {
			powerSensorType = parameters.getPowerSensorType();
		}

		// ANT power type creates an ANT power sensor. Otherwise a Bluetooth one is created, unless
		// a known trainer lacks an integrated ergometer; in that case there is no power sensor,
		// canReadPower is false, and stage power is entered by hand.
		if (powerSensorType == Constants.SensorType.ANT) {
			powerSensor = antFactory.createPowerSensor();
		} else {
			if (trainer != null && !Trainer.hasIntegratedErgometer(trainer.getCode())) {
				powerSensor = null;
			} else {
				powerSensor = bluetoothFactory.createPowerSensor();
			}
		}

		// With no power sensor this stays true. On the first power sample it is compared with the
		// sensor's state to decide whether the offset must be saved.
		hasPowerOffset = true;
		if (powerSensor != null) {
			hasPowerOffset = powerSensor.hasOffset();
			mustRequestPowerOffset = powerSensor.requestOffset();
		}
	}

	/**
	 * Clears both flags so the first sample after this connect is reported as incoming data and
	 * counted as first.
	 */
	private void connectCsc() {
		if (cscSensor == null) {
			return;
		}

		Logging.debug(TAG, "connecting CSC");
		notifiedIncomingData = false;
		firstSpeedReceived = false;
		cscSensor.setSensorListener(sensorListener);
		cscSensor.setLogListener(sensorListener);
		cscSensor.connect();
	}

	private void connectPower() {
		if (powerSensor == null) {
			return;
		}

		Logging.debug(TAG, "connecting power");
		firstPowerReceived = false;
		powerSensor.setSensorListener(sensorListener);
		powerSensor.setLogListener(sensorListener);
		powerSensor.connect();
	}

	private static final long INTERVAL_DELAYED_DISCONNECT = 250;

	/**
	 * Cancels pending connects and watchdogs but not WHAT_RESET or WHAT_NO_INCOMING_DATA. The
	 * sensor listeners are detached; the log listeners stay attached.
	 */
	private void disconnect() {
		Logging.debug(TAG, "disconnecting from sensors");
		if (handler != null) {
			handler.removeMessages(InnerHandler.WHAT_CONNECT_SPEED_AND_CADENCE);
			handler.removeMessages(InnerHandler.WHAT_CONNECT_POWER);
			handler.removeMessages(InnerHandler.WHAT_WATCHDOG_POWER);
			handler.removeMessages(InnerHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE);
		}


		if (cscSensor != null) {
			cscSensor.disconnect();
			cscSensor.setSensorListener(null);
		}

		if (powerSensor != null) {
			powerSensor.disconnect();
			powerSensor.setSensorListener(null);
		}
	}

	private void setupTransitions() {
		// NONE leads to WARM_UP, then P1, P2, optionally P3, then DONE. DONE and FAILED both lead
		// back to NONE.
		transitionTable.put(Phase.NONE, Phase.WARM_UP);
		transitionTable.put(Phase.WARM_UP, Phase.P1);
		transitionTable.put(Phase.P1, Phase.P2);
		if (getNumberOfStages() == 3) {
			transitionTable.put(Phase.P2, Phase.P3);
			transitionTable.put(Phase.P3, Phase.DONE);
		} else {
			transitionTable.put(Phase.P2, Phase.DONE);
		}
		transitionTable.put(Phase.DONE, Phase.NONE);
		transitionTable.put(Phase.FAILED, Phase.NONE);
	}

	/**
	 * A phase missing from the table maps to NONE.
	 */
	private int getNextPhase() {
		int nextPhase = Phase.NONE;
		if (transitionTable.indexOfKey(currentPhase) >= 0) {
			nextPhase = transitionTable.get(currentPhase);
		}

		Logging.debug(TAG, "the next for " + getReadablePhaseName(currentPhase)
				+ " is " + getReadablePhaseName(nextPhase));

		return nextPhase;
	}

	/**
	 * Stores the value for the stage being left. With readable power it is the rounded mean of
	 * stablePowers: 200, 204 and 203 give 607/3 = 202.33, stored as 202. An empty list stores 0;
	 * without readable power the manual currentPower is stored.
	 */
	private void goAhead() {
		int nextPhase = getNextPhase();
		// A negative next phase leaves the state unchanged.
		if (nextPhase < 0) {
			Logging.debug(TAG, "unable to go ahead from terminal state: "
					+ getReadablePhaseName(currentPhase));
			return;
		}

		int readyPhase = currentPhase;
		if (currentPhase == Phase.P1 || currentPhase == Phase.P2
				|| currentPhase == Phase.P3) {

			int value = currentPower;
			if (canReadPower()) {
				int sum = 0;
				int count = 0;
				for (int v : stablePowers) {
					sum += v;
					count++;
				}

				if (count > 0) {
					value = (int) Math.round((double) sum / count);
				} else {
					value = 0;
				}
			}
			storeValue(value, readyPhase);
		}

		currentPhase = nextPhase;

		if (readyPhase != nextPhase) {
			Logging.debug(TAG, "moving to phase: " + getReadablePhaseName(currentPhase));
			notifyPhaseChanged();

			// The warm-up countdown restarts on entering WARM_UP and is stopped on entering any
			// other phase.
			if (currentPhase == Phase.WARM_UP) {
				warmupTimer.fire();
			} else {
				warmupTimer.stop();
			}

			// On entering a stage, its brake setting is sent at once, old samples are dropped and
			// the phase timer restarts with its counters at zero.
			if (currentPhase == Phase.P1 || currentPhase == Phase.P2 || currentPhase == Phase.P3) {
				sendBrakeForPhase();
				if (canReadPower()) {
					stablePowers.clear();
				}
				phaseTimer.fire();
			}

			if (currentPhase == Phase.DONE || currentPhase == Phase.FAILED) {
				phaseTimer.stop();
			}
		}
	}

	/**
	 * Returns null for a phase outside the known set; used only in log text.
	 */
	private static String getReadablePhaseName(int phase) {
		String name = null;
		if (phase == Phase.DONE) {
			name = "DONE";
		} else if (phase == Phase.WARM_UP) {
			name = "WARM UP";
		} else if (phase == Phase.FAILED) {
			name = "FAILED";
		} else if (phase == Phase.NONE) {
			name = "NONE";
		} else if (phase == Phase.P1) {
			name = "P1";
		} else if (phase == Phase.P2) {
			name = "P2";
		} else if (phase == Phase.P3) {
			name = "P3";
		}
		return name;
	}

	private void storeValue(int value, int phase) {
		Logging.debug(TAG, "stored value for : " + value);
		referenceValues.put(phase, value);
	}

	/**
	 * Marks the reset so the phase timer freezes, and clears both stability counters. It then
	 * disconnects, reconnects both sensors after one second and schedules the WHAT_RESET re-check
	 * after six.
	 */
	private void reset() {
		Logging.debug(TAG, "RealCalibrationManagerFragment#reset()");
		hasBeenReset = true;
		resetCount++;
		stablePowers.clear();
		phaseTimer.resetPower();
		phaseTimer.resetSpeed();

		// Pending connects are removed so only the delayed reconnects below run.
		handler.removeMessages(InnerHandler.WHAT_CONNECT_SPEED_AND_CADENCE);
		handler.removeMessages(InnerHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE);
		disconnect();

		Message connectMsg = handler
				.obtainMessage(InnerHandler.WHAT_CONNECT_SPEED_AND_CADENCE);
		handler.sendMessageDelayed(connectMsg, INTERVAL_RECONNECT_UPON_RESET);
		Message powerMessage = handler.obtainMessage(InnerHandler.WHAT_CONNECT_POWER);
		handler.sendMessageDelayed(powerMessage, INTERVAL_RECONNECT_UPON_RESET);

		Message resetMsg = handler
				.obtainMessage(InnerHandler.WHAT_RESET);
		handler.sendMessageDelayed(resetMsg, INTERVAL_RESET);
	}

	/**
	 * Counts down on its own timer thread and reports each second to the delegate on the main
	 * looper. The first tick fires immediately, so 600 seconds reports 599 first and reaches 0
	 * after about 599 seconds, then posts goAhead.
	 */
	private class WarmupTimer {

		private long remainingSeconds;
		private Timer innerTimer;

		WarmupTimer() {
			remainingSeconds = WARMUP_DURATION_SECONDS;
		}

		void fire() {
			// A cancelled java.util.Timer cannot be rescheduled, so stop also creates the fresh
			// Timer that is scheduled below.
			stop();
			Logging.debug(TAG, "warmup timer fire");

			synchronized (this) {
				remainingSeconds = debugMode ? 10 : WARMUP_DURATION_SECONDS;
			}

			innerTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					onTick();
				}
			}, 0, INTERVAL_PHASE_TIMER);
		}

		public void stop() {
			Logging.debug(TAG, "warmup timer stop");
			if (innerTimer != null) {
				innerTimer.cancel();
				innerTimer.purge();
			}
			innerTimer = new Timer("WarmupTimer", true);
		}

		public void onTick() {
			synchronized (this) {
				remainingSeconds--;
			}

			Logging.debug(TAG, "warmup timer onTick() - remainingSeconds " + remainingSeconds);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (delegate != null) {
						// remainingSeconds is read when the runnable runs, which may be after
						// later ticks.
						delegate.onRealCalibrationWarmUpSecondsElapsed((int) remainingSeconds);
					}
				}
			});

			if (remainingSeconds <= 0 && handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						goAhead();
					}
				});
			}
		}
	}

	/**
	 * The speed counter is zeroed by onSpeedChanged when speed leaves the tolerance band, and the
	 * power counter by onPowerChanged on a jump of more than 10. With readable power the stage
	 * advances once both reach seven seconds. Without it, the delegate is asked once for manual
	 * power.
	 */
	private class PhaseTimer {

		private Timer innerTimer;
		private long elapsedSpeedSeconds;
		private long elapsedPowerSeconds;
		private boolean manualPowerInsertRequired;

		void fire() {
			stop();
			Logging.debug(TAG, "phase timer fire");
			synchronized (this) {
				elapsedSpeedSeconds = 0;
				manualPowerInsertRequired = false;
				elapsedPowerSeconds = 0;
			}
			innerTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					onTick();
				}
			}, 0, INTERVAL_PHASE_TIMER);
		}

		void stop() {
			Logging.debug(TAG, "phase timer stop");
			if (innerTimer != null) {
				innerTimer.cancel();
				innerTimer.purge();
			}

			synchronized (this) {
				elapsedSpeedSeconds = 0;
				elapsedPowerSeconds = 0;
				manualPowerInsertRequired = false;
				// Without readable power, stopping also tells the delegate the stability area was
				// left.
				if (!canReadPower()) {
					notifyStabilityExited();
				}
			}

			innerTimer = new Timer("PhaseTimer", true);
		}

		synchronized void resetSpeed() {
			manualPowerInsertRequired = false;
			elapsedSpeedSeconds = 0;

			if (!canReadPower()) {
				notifyStabilityExited();
			}
		}

		synchronized void resetPower() {
			stablePowers.clear();
			elapsedPowerSeconds = 0;
		}

		private void onTick() {

			synchronized (this) {
				// During a reset the counters freeze, but power samples are still appended below.
				if (!hasBeenReset) {
					elapsedSpeedSeconds++;

					if (!mustRequestPowerOffset) {
						elapsedPowerSeconds++;
					}

					double requiredSpeed = getRequiredSpeed();
					double distance = Math.abs(currentSpeed - requiredSpeed);

					// The entered event fires only on the first tick after the speed counter is
					// zeroed. With a required 20 and a current 20.6, the distance is 0.6, within
					// 1.0, so it fires.
					if (!canReadPower() && elapsedSpeedSeconds == 1) {
						if (distance <= TOLERANCE_STABILITY_SPEED
								&& currentSpeed != 0) {
							notifyStabilityEntered();
						}
					}
				}

				if (canReadPower()) {
					if (!mustRequestPowerOffset) {
						stablePowers.add(currentPower);
					}
				}
			}

			Logging.debug(TAG, "phase timer onTick() - elapsedSpeedSeconds " + elapsedSpeedSeconds
					+ ", elapsedPowerSeconds: " + elapsedPowerSeconds);

			if (canReadPower()) {
				// Counting starts at 1 on the immediate first tick, so the seventh tick, six
				// seconds after fire, gives 7000 >= 7000. Later ticks may post goAhead again until
				// goAhead's fire zeroes the counters.
				if (currentPhase != Phase.NONE && currentPhase != Phase.DONE && currentPhase != Phase.FAILED
						&& elapsedPowerSeconds * 1000 >= INTERVAL_STABILITY_POWER
						&& elapsedSpeedSeconds * 1000 >= INTERVAL_STABILITY_SPEED) {

					Logging.debug(TAG, "going ahead from timer!!!");
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								goAhead();
							}
						});
					}
				}
			} else {
				// manualPowerInsertRequired limits this to one request per held period; resetSpeed
				// and fire clear it.
				if (elapsedSpeedSeconds * 1000 >= INTERVAL_STABILITY_SPEED && currentPhase != Phase.NONE
						&& currentPhase != Phase.DONE && currentPhase != Phase.FAILED && !manualPowerInsertRequired) {
					manualPowerInsertRequired = true;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (delegate != null) {
									delegate.onManualPowerInsertRequired();
								}
							}
						});
					}
				}
			}
		}
	}

	private void notifyPhaseChanged() {
		if (delegate != null) {
			delegate.onRealCalibrationPhaseChanged(currentPhase);
			Logging.debug(TAG, "phase notified: " + getReadablePhaseName(currentPhase));
		}
	}

	private void notifyStabilityEntered() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (delegate != null) {
					delegate.onStabilityAreaEntered();
				}
			}
		});
	}

	private void notifyStabilityExited() {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (delegate != null) {
						delegate.onStabilityAreaExited();
					}
				}
			});
		}
	}

	/**
	 * Speed and power are read when the runnable runs on the main looper. Power is included only
	 * after the first power sample.
	 */
	private void notifyData() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (delegate != null) {
					Bundle data = new Bundle();
					data.putDouble(Driver.Keys.SPEED, currentSpeed);
					if (firstPowerReceived) {
						data.putInt(Driver.Keys.POWER, currentPower);
					}
					delegate.onSampleCollected(data);
				}
			}
		});
	}

	/**
	 * The first speed sample since connecting either starts the phases, when there is no power
	 * sensor, or connects power 100 ms later and lets the first power sample start them. After a
	 * reset it starts nothing. Later samples outside the tolerance band, or a zero speed, zero the
	 * speed counter.
	 */
	private void onSpeedChanged(double speed) {
		if (!firstSpeedReceived) {
			firstSpeedReceived = true;

			if (!hasBeenReset) {
				if (powerSensor == null) {
					onIncomingData();
				} else {
					Logging.debug(TAG, "initiating power connection (onSpeedChanged())");
					Message powerMessage = handler
							.obtainMessage(InnerHandler.WHAT_CONNECT_POWER);
					handler.sendMessageDelayed(powerMessage, 100);
				}


			}
		} else {
			double requiredSpeed = getRequiredSpeed();
			double distance = Math.abs(speed - requiredSpeed);
			if (distance > TOLERANCE_STABILITY_SPEED || speed == 0) {
				Logging.debug(TAG, "resetting speed because threshold exceeded: " + distance);
				phaseTimer.resetSpeed();
			}
		}

		// Speed ends a reset only when power cannot be read; otherwise only power samples do.
		if (!canReadPower()) {
			hasBeenReset = false;
			resetCount = 0;
		}

		currentSpeed = speed;

		// Each sample pushes the watchdog back, so ten seconds without speed triggers reset.
		handler.removeMessages(InnerHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE);

		Parameters parameters = getParameters();
		long interval = INTERVAL_WATCHDOG_SPEED_AND_CADENCE;
		if (parameters.getTrainerSensorType() != Constants.SensorType.BLUETOOTH) {
			if (parameters.getTrainerSensorType() == Constants.SensorType.BTLE_TRAINER) {
				interval = INTERVAL_WATCHDOG_SPEED_AND_CADENCE_BLE;
			}
		}

		Message watchdog = handler
				.obtainMessage(InnerHandler.WHAT_WATCHDOG_SPEED_AND_CADENCE);
		handler.sendMessageDelayed(watchdog, interval);
	}

	private void onPowerChanged(int power) {
		// On the first power sample, if the sensor's offset state differs from the state seen at
		// setup, the new offset is saved to the stored parameters. Unless recovering from a reset,
		// it then starts the phases.
		if (!firstPowerReceived) {
			firstPowerReceived = true;

			Parameters parameters = getParameters();
			User user = getUser();

			if (powerSensor != null) {
				if (hasPowerOffset != powerSensor.hasOffset()) {
					if (parameters != null && user != null) {
						parameters.setHasPowerOffset(powerSensor.hasOffset());
						parameters.setPowerOffset(powerSensor.getOffset());
						ParametersHelper.getInstance(getContext()).updateParameters(parameters, user.getId());
					}
				}
				hasPowerOffset = powerSensor.hasOffset();
				mustRequestPowerOffset = powerSensor.requestOffset();
				if (!hasBeenReset) {
					onIncomingData();
				}
			}
		} else {
			// Compared with the previous sample, not a target: going from 200 to 212 is a distance
			// of 12, which exceeds 10 and restarts power stability.
			int distance = Math.abs(currentPower - power);
			if (distance > TOLERANCE_STABILITY_POWER) {
				Logging.debug(TAG, "resetting power because threshold exceeded: " + distance);
				phaseTimer.resetPower();
			}
		}

		hasBeenReset = false;
		resetCount = 0;

		currentPower = power;

		handler.removeMessages(InnerHandler.WHAT_WATCHDOG_POWER);

		Parameters parameters = getParameters();
		long interval = INTERVAL_WATCHDOG_POWER;
		if (parameters.getBeltSensorType() == Constants.SensorType.BLUETOOTH) {
			interval = INTERVAL_WATCHDOG_POWER_BLE;
		}

		Message watchdog = handler.obtainMessage(InnerHandler.WHAT_WATCHDOG_POWER);
		handler.sendMessageDelayed(watchdog, interval);
	}

	/**
	 * Reports success once per connect. goAhead then moves from NONE to WARM_UP, and each call
	 * starts a new collector timer.
	 */
	private void onIncomingData() {
		if (!notifiedIncomingData) {
			handler.removeMessages(InnerHandler.WHAT_NO_INCOMING_DATA);
			if (delegate != null) {
				delegate.onIncomingData(true);
			}
			notifiedIncomingData = true;
		}
		Logging.debug(TAG, "switching to first phase (onIncomingData())");
		goAhead();
		startCollector();
	}

	private void startCollector() {
		timer = new Timer("Collector", true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				onTick();
			}
		}, 0, INTERVAL_SENSOR_COLLECTOR);

		Logging.debug(TAG, "avviata la raccolta dei dati dai sensori");
	}

	private void stopCollector() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Once resets exceed the limit, every tick sets FAILED and notifies the delegate instead of
	 * sending a sample. The brake command is resent every second in both cases.
	 */
	private void onTick() {
		if (resetCount > MAX_RESET_COUNT) {
			currentPhase = Phase.FAILED;
			notifyPhaseChanged();
		} else {
			notifyData();
		}

		sendBrakeForPhase();
	}

	/**
	 * Trainers implementing FitnessEquipment get a raw level; others get a resistance value
	 * through sendPower. Both come from RealMap per stage and are 0 outside stages.
	 */
	private void sendBrakeForPhase() {
		if (isFEC()) {
			int level = getLevelToSend();
			if (cscSensor != null) {
				cscSensor.sendRawLevel(level);
				Logging.debug(TAG, "level sent: " + level);
			}
		} else {
			int param = getParamToSend();
			if (cscSensor != null) {
				cscSensor.sendPower(param);
				Logging.debug(TAG, "param sent: " + param);
			}
		}
	}

	private boolean isFEC() {
		return cscSensor instanceof FitnessEquipment;
	}

	private int getLevelToSend() {
		int currentLevel = 0;
		if (currentPhase == Phase.P1) {
			currentLevel = RealMap.getInstance(getContext()).getP1ReferenceLevel();
		} else if (currentPhase == Phase.P2) {
			currentLevel = RealMap.getInstance(getContext()).getP2ReferenceLevel();
		} else if (currentPhase == Phase.P3) {
			currentLevel = RealMap.getInstance(getContext()).getP3ReferenceLevel();
		}

		return currentLevel;
	}

	private int getParamToSend() {
		int param = 0;
		if (currentPhase == Phase.P1) {
			param = RealMap.getInstance(getContext()).getP1ReferenceResistance();
		} else if (currentPhase == Phase.P2) {
			param = RealMap.getInstance(getContext()).getP2ReferenceResistance();
		} else if (currentPhase == Phase.P3) {
			param = RealMap.getInstance(getContext()).getP3ReferenceResistance();
		}

		return param;
	}
}
